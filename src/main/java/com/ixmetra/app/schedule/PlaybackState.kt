/*
 * Holds process-wide playback status as observable state flows, starting unplaying and unpaused at
 * sentence 0 of 0 in the "morning" slot.
 */
package com.ixmetra.app.schedule

import kotlinx.coroutines.flow.MutableStateFlow

object PlaybackState {
    val playing = MutableStateFlow(false)
    val currentSentence = MutableStateFlow("")
    val sentenceIndex = MutableStateFlow(0)
    val sentenceTotal = MutableStateFlow(0)
    val paused = MutableStateFlow(false)
    val slot = MutableStateFlow("morning")
}
