/*
 * Wraps a Recorder so a Compose disposable effect releases it when the effect leaves composition.
 */
package com.ixmetra.app.ui

import androidx.compose.runtime.DisposableEffectResult

import com.ixmetra.app.record.Recorder

/** 允许在 DisposableEffect { onDispose { ... } } 中返回 Recorder.release()。 */
internal class RecorderDisposable(private val recorder: Recorder) :
    DisposableEffectResult {
    override fun dispose() {
        recorder.release()
    }
}
