package com.ixmetra.app.schedule

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Shows a brief save indicator, then reverts. */
internal suspend fun saveStateEffect(saveState: MutableState<Int>) {
    // 800 ms, then state 2 for 2 s, then 0. Cancellation leaves the last value.
    delay(800); saveState.value = 2; delay(2000); saveState.value = 0
}
