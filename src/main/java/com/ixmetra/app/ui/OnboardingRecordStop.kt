/*
 * Maps a finished recording to the onboarding state: errors, too-small files or silence stops
 * without speech reset to Idle with a toast; anything else becomes Done with its duration.
 */
package com.ixmetra.app.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.ixmetra.app.core.ui.toast
import com.ixmetra.app.record.Recorder

import java.io.File

/** 停录回调：按停止原因和录音文件大小判定结果。 */
internal fun onRecordStopped(
    file: File,
    reason: Recorder.StopReason,
    recorder: Recorder,
    context: Context,
    ms: Int,
    recState: MutableState<OnboardingRecordState>,
    durationMs: MutableIntState
) {
    // Files under Recorder.MIN_VALID_BYTES count as empty.
    val nonEmpty = file.length() >= Recorder.MIN_VALID_BYTES
    // Only a silence stop with no detected speech counts as speechless.
    val noSpeech = reason == Recorder.StopReason.SILENCE && !recorder.hadSpeech
    when {
        // Checked first, so an error resets even when the file is large enough.
        reason == Recorder.StopReason.ERROR -> {
            context.toast("录音失败，再试一次")
            recState.value = OnboardingRecordState.Idle
        }
        nonEmpty && !noSpeech -> {
            recState.value = OnboardingRecordState.Done
            durationMs.intValue = ms
        }
        else -> {
            // 没录到有效声音：回到空闲状态重录
            context.toast("没听到声音，再试一次")
            recState.value = OnboardingRecordState.Idle
        }
    }
}
