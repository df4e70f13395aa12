package com.ixmetra.app.schedule

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Shows a brief save indicator, then reverts. */
internal suspend fun saveStateEffect(saveState: MutableState<Int>) {
    // 800 ms, then state 2 for 2 s, then 0. Cancellation leaves the last value.
    delay(800); saveState.value = SAVE_SAVED; delay(2000); saveState.value = SAVE_IDLE
}
