/*
 * Records the microphone to a file as 64 kbps, 44.1 kHz AAC in MPEG-4. Each take is ended by stop,
 * which reports the reason and elapsed milliseconds to the callback given to start. A coroutine on
 * an IO scope polls peak amplitude every 100 ms to spot silence and set hadSpeech, while
 * MediaRecorder's own max-duration event enforces the length limit. stop is synchronized on the
 * instance, and the poller reads amplitude under that same lock. Playback through playListen and
 * stopListen is independent of recording, and release ends both and cancels the polling scope.
 */
package com.ixmetra.app.record

import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.SystemClock

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 录音与试听工具：封装 MediaRecorder 及自动停止规则。
 *
 * 录音自动停止靠两条规则：
 * - 静音停顿 1.5 秒自动完成；
 * - 录满 maxMs（默认 15 秒）自动完成。
 */
class Recorder {
    /** 录音停止原因。 */
    enum class StopReason { SILENCE, MAX_DURATION, ERROR, CANCEL, COMPLETE }

    private var recorder: MediaRecorder? = null
    private var player: MediaPlayer? = null
    /**
     * Set by start, and invoked by stop with the reason and the milliseconds since startElapsed.
     */
    private var onStopped: ((StopReason, Int) -> Unit)? = null
    /**
     * Taken from elapsedRealtime, which keeps counting through device sleep.
     */
    private var startElapsed = 0L
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var silenceJob: Job? = null
    /**
     * Loop condition for watchSilence; stop clears it so the poller exits.
     */
    @Volatile private var recording = false
    /** 本次录音是否真的有人讲话（峰值振幅曾超过阈值）。 */
    @Volatile var hadSpeech = false
    /**
     * Makes stop act once per start; it starts true, so stop or release before any start does
     * nothing.
     */
    @Volatile private var stopped = true

    fun start(
        file: File,
        maxMs: Int = MAX_DURATION_MS,
        onStopped: (StopReason, Int) -> Unit
    ) {
        this.onStopped = onStopped
        stopped = false
        hadSpeech = false
        val mr = MediaRecorder()
        mr.setAudioSource(MediaRecorder.AudioSource.MIC)
        mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        mr.setAudioEncodingBitRate(64_000)
        mr.setAudioSamplingRate(44_100)
        // MediaRecorder itself raises MAX_DURATION_REACHED at maxMs, and the listener below turns
        // that into stop(MAX_DURATION).
        mr.setMaxDuration(maxMs)
        mr.setOnInfoListener { _, what, _ ->
            if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) stop(StopReason.MAX_DURATION)
        }
        try {
            mr.setOutputFile(file.absolutePath)
            mr.prepare()
            mr.start()
            // Stored only after start succeeds, so stop and the poller never see a recorder that
            // failed to prepare.
            recorder = mr
            recording = true
            startElapsed = SystemClock.elapsedRealtime()
            silenceJob = scope.launch { watchSilence() }
        } catch (e: Exception) {
            // Setup failure reports ERROR with duration 0 straight to the callback, without going
            // through stop.
            runCatching { mr.release() }
            onStopped(StopReason.ERROR, 0)
        }
    }

    // 每 100 ms 采样一次峰值振幅，连续静音达到 SILENCE_MS 即停止。
    private suspend fun watchSilence() {
        var silentMs = 0L
        while (recording) {
            delay(100L)
            // Recording may have stopped during the delay, so the released recorder is not read;
            // checked under stop()'s lock, so stop cannot release it between check and read.
            val amp = synchronized(this) { if (!recording) return; recorder?.maxAmplitude ?: 0 }
            if (amp >= SPEECH_THRESHOLD) hadSpeech = true
            // Example: an amplitude of 1000 is at least 300, so it resets silentMs without setting
            // hadSpeech; fifteen samples in a row below 300 add up to 1500 ms and end the take
            // with SILENCE.
            if (amp < SILENCE_AMPLITUDE) {
                silentMs += 100
                if (silentMs >= SILENCE_MS) {
                    stop(StopReason.SILENCE)
                    return
                }
            } else {
                silentMs = 0
            }
        }
    }

    @Synchronized
    fun stop(reason: StopReason = StopReason.ERROR) {
        if (stopped) return
        stopped = true
        recording = false
        // Measured from start, so a default max-duration stop reports roughly 15000.
        val duration = (SystemClock.elapsedRealtime() - startElapsed).toInt()
        val mr = recorder
        recorder = null
        // MediaRecorder.stop throws when no valid audio was captured, so the failure is swallowed
        // and release still runs.
        runCatching { mr?.stop() }
        runCatching { mr?.release() }
        // Runs while holding the lock, on the calling thread; for a silence stop that is the IO
        // poller.
        onStopped?.invoke(reason, duration)
    }

    fun playListen(file: File) {
        stopListen()
        // Any setup failure leaves player null, so nothing plays and no error is reported.
        player = runCatching {
            MediaPlayer().apply {
                setDataSource(file.absolutePath)
                // On completion, the player is released through stopListen.
                setOnCompletionListener { stopListen() }
                prepare()
                start()
            }
        }.getOrNull()
    }

    fun stopListen() {
        val p = player
        player = null
        runCatching { p?.stop() }
        runCatching { p?.release() }
    }

    fun release() {
        stop()
        stopListen()
        scope.cancel()
    }

    companion object {
        private const val MAX_DURATION_MS = 15_000
        private const val SILENCE_MS = 1500L
        private const val SILENCE_AMPLITUDE = 300
        private const val SPEECH_THRESHOLD = 1500
        // 录音文件小于该字节数视为无效。
        const val MIN_VALID_BYTES = 1000L
    }
}
