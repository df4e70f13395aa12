/*
 * Plays each word's recorded clip in list order, each clip through its own MediaPlayer, inside one
 * coroutine on the main dispatcher. play() ends any earlier session, requests audio focus and
 * reads the volume and speed settings once. It then walks words, repeat passes and gaps, reporting
 * each step to the Listener. playOne suspends until a clip ends, fails, is skipped or is
 * cancelled. pause, resume, skip and stop only set volatile flags, which the loops and the
 * progress poll read every 100 ms. Focus changes go through the same paths, and release() cancels
 * the scope, so it must be the last call.
 */
package com.ixmetra.app.record

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.SystemClock
import com.ixmetra.app.core.data.SettingsKeys
import com.ixmetra.app.core.data.SettingsStore
import com.ixmetra.app.core.data.Word
import com.ixmetra.app.core.data.WordRepository
import java.io.File
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 词库顺序播放引擎：
 *  - 音量封顶 VOLUME_CAP；全程音频焦点（AUDIOFOCUS_LOSS 主动停）
 *  - 暂停/继续、跳过当前（结束本条朗读进入下一条；停顿中则立即读下一条）
 *  - 每词连播 repeatCount 遍后停顿 gapMs，再读下一词；用户可暂停/恢复
 *  - 达到总时长 maxDurationMs 则自动结束；loop 时循环播放
 *  - 进度回调 onTick(0..1)
 */
class PlayerEngine(private val context: Context, private val repo: WordRepository) {

    /**
     * Callbacks run on the main dispatcher from the session coroutine; pass counts from 0, so the
     * second of three passes arrives as pass 1, repeatCount 3.
     */
    interface Listener {
        fun onSentenceStart(word: Word, index: Int, pass: Int, repeatCount: Int, total: Int)
        fun onTick(percent: Float)
        fun onRest(gapMs: Long)
        fun onSentenceCompleted(word: Word, durationMs: Int)
        fun onComplete()
        fun onPauseStateChanged() {}   // 暂停/继续状态变化
    }

    /**
     * SupervisorJob keeps the scope usable when a session job or a poll job is cancelled.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var job: Job? = null
    private var player: MediaPlayer? = null
    private var listener: Listener? = null
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    @Volatile var playing = false; private set
    @Volatile private var userPaused = false
    @Volatile private var skipRequested = false
    @Volatile private var focusPaused = false
    /**
     * Either flag alone holds playback: after a user pause, regaining focus clears focusPaused,
     * but the clip stays paused until resume() clears userPaused.
     */
    val paused: Boolean get() = userPaused || focusPaused
    private var volumeCap = 100
    private var playbackSpeed = 1f   // 播放速度倍率（调速保持音高），取自设置 PLAY_SPEED_PCT
    /**
     * Position in ms reached by the most recent clip, passed to onSentenceCompleted; it is 0 when
     * the clip could not be opened.
     */
    private var lastPlayedMs = 0

    // 音频焦点：暂时失焦时暂停朗读，归还后恢复；永久失焦则停止
    private val focusListener = AudioManager.OnAudioFocusChangeListener { change ->
        when (change) {
            // Permanent loss goes through stop(), which clears playing first, so the session ends
            // without onComplete.
            AudioManager.AUDIOFOCUS_LOSS -> stop()
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
            AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> pauseByFocus()
            AudioManager.AUDIOFOCUS_GAIN -> resumeByFocus()
        }
    }
    private val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
        )
        .setOnAudioFocusChangeListener(focusListener).build()

    private fun pauseByFocus() {
        // Focus loss outside a session changes nothing.
        if (!playing) return
        focusPaused = true
        player?.pause()
        listener?.onPauseStateChanged()
    }
    private fun resumeByFocus() {
        focusPaused = false
        if (!userPaused) player?.start()
        listener?.onPauseStateChanged()
    }

    fun play(
        words: List<Word>, repeatCount: Int, gapMs: Long,
        loop: Boolean = false, maxDurationMs: Long = 0, startIndex: Int = 0,
        listener: Listener,
    ) {
        // Cancels the earlier job and frees its player before the new session's flags and listener
        // are set.
        stop()
        this.listener = listener
        // Files are resolved up front and share indexes with words.
        val files = words.map { repo.recordingFile(it.id) }
        audioManager.requestAudioFocus(focusRequest)
        playing = true; userPaused = false; focusPaused = false
        job = scope.launch {
            val prefs = SettingsStore(context).snapshot()
            volumeCap = prefs[SettingsKeys.VOLUME_CAP] ?: 100
            // Settings are read once per play call; for example PLAY_SPEED_PCT 125 gives a rate of
            // 1.25.
            playbackSpeed = (prefs[SettingsKeys.PLAY_SPEED_PCT] ?: 100) / 100f
            val startTime = SystemClock.elapsedRealtime()
            // An empty list plays nothing and completes at once.
            if (words.isNotEmpty()) session@ do {
                // Each loop round restarts at startIndex, not at 0; startIndex 10 with 4 words
                // clamps to 3, and -2 clamps to 0.
                var idx = startIndex.coerceIn(0, words.lastIndex)
                while (idx < words.size && playing) {
                    val file = files[idx]
                    var pass = 0
                    // With repeatCount 0 or less no clip plays, but onSentenceCompleted still
                    // fires for each word.
                    while (pass < repeatCount && playing) {
                        listener.onSentenceStart(words[idx], idx, pass, repeatCount, words.size)
                        playOne(file) { pct -> listener.onTick(pct) }
                        if (!playing) break
                        // A skip drops the remaining passes of this word: with repeatCount 3,
                        // skipping in pass 0 leaves out passes 1 and 2.
                        if (skipRequested) { skipRequested = false; break } // 跳过当前条：停本遍，进入下一条
                        pass++
                    }
                    if (!playing) break
                    listener.onSentenceCompleted(words[idx], lastPlayedMs)
                    idx++
                    if (idx < words.size) {
                        listener.onRest(gapMs)
                        var restUntil = SystemClock.elapsedRealtime() + gapMs
                        // A pause during the gap holds the next word until resume; the gap stands
                        // still while paused and counts on from the resume.
                        while (playing && (paused || SystemClock.elapsedRealtime() < restUntil)) {
                            if (skipRequested) { skipRequested = false; break }   // 跳过：打断停顿，立刻读下一条
                            val tick = SystemClock.elapsedRealtime()
                            // The 100 ms poll means a gap can end up to about 100 ms late.
                            delay(100)
                            if (paused) restUntil += SystemClock.elapsedRealtime() - tick
                        }
                    }
                    // The limit is checked only after a word and its gap, so a session can run
                    // past maxDurationMs by one word plus one gap; 0 turns the limit off.
                    if (maxDurationMs > 0 && SystemClock.elapsedRealtime() - startTime >= maxDurationMs) {
                        break@session
                    }
                }
            } while (loop && playing)
            audioManager.abandonAudioFocusRequest(focusRequest)
            // onComplete fires only if playing is still true here; stop() clears it first.
            if (playing) {
                playing = false
                listener.onComplete()
            }
        }
    }

    /** 播放单条音频，返回时结束或被停止 */
    private suspend fun playOne(file: File, onTick: (Float) -> Unit) {
        // If opening fails, lastPlayedMs becomes 0 and the function returns, so that pass still
        // counts as played.
        val mp = try {
            // Held in the field at once, so the catch below releases it when preparing fails.
            MediaPlayer().also { player = it }.apply {
                setDataSource(file.absolutePath)
                // Returning true marks errors as handled, so an error during prepare does not
                // raise a completion callback.
                setOnErrorListener { _, _, _ -> true }
                prepare()
                // volumeCap is a percentage, so 80 becomes a 0.8 gain on each channel.
                setVolume(volumeCap / 100f, volumeCap / 100f)
                // 调速不改变音高
                if (playbackSpeed != 1f) playbackParams = PlaybackParams().setSpeed(playbackSpeed).setPitch(1f)
                start()
            }
        } catch (e: Exception) {
            lastPlayedMs = 0
            releasePlayer()
            return
        }
        player = mp
        // Clamped to at least 1 so the tick division cannot divide by zero when the duration is 0
        // or -1.
        val dur = mp.duration.toFloat().coerceAtLeast(1f)
        var poll: Job? = null
        var lastPos = 0
        // Suspends until the clip completes or fails, a skip is seen by the poll, or the job is
        // cancelled. The skip and error paths check cont.isActive before resuming.
        suspendCancellableCoroutine<Unit> { cont ->
            mp.setOnCompletionListener { lastPos = mp.duration.coerceAtLeast(0); cont.resume(Unit) }
            mp.setOnErrorListener { _, _, _ -> if (cont.isActive) cont.resume(Unit); true }
            poll = scope.launch {
                while (isActive) {
                    if (skipRequested) {
                        lastPos = mp.currentPosition.coerceAtLeast(0)
                        if (cont.isActive) cont.resume(Unit)   // 跳过：结束本条
                        break
                    }
                    // Ticks stop while paused, so reported progress holds still.
                    if (!paused) {
                        lastPos = mp.currentPosition.coerceAtLeast(0)
                        // For example, position 1500 of a 3000 ms clip reports 0.5.
                        onTick((mp.currentPosition / dur).coerceIn(0f, 1f))
                    }
                    delay(100)
                }
            }
            // On cancellation the code after the suspension never runs, so the poll is stopped and
            // the player freed here.
            cont.invokeOnCancellation { poll?.cancel(); releasePlayerInternal(mp) }
        }
        poll?.cancel()
        lastPlayedMs = lastPos
        releasePlayerInternal(mp)
    }

    private fun releasePlayerInternal(mp: MediaPlayer) {
        // Clears the field only if it still points to this player, so a newer player is left in
        // place.
        if (player === mp) player = null
        runCatching { mp.stop() }
        runCatching { mp.release() }
    }

    private fun releasePlayer() {
        val mp = player; player = null
        runCatching { mp?.stop() }
        runCatching { mp?.release() }
    }

    /**
     * Takes effect only during a session that is not already paused.
     */
    fun pause() { if (playing && !paused) { userPaused = true; player?.pause() } }
    fun resume() {
        if (playing && paused) {
            userPaused = false
            if (!focusPaused) player?.start()   // 焦点仍丢失则等焦点归还再起播
        }
    }
    /** 跳过当前条：仅在播放且未暂停时生效 */
    fun skip() { if (playing && !paused && !skipRequested) skipRequested = true }

    /**
     * Cancelling the job makes a suspended playOne throw, and its cancellation handler releases
     * the player.
     */
    fun stop() {
        playing = false; userPaused = false; focusPaused = false
        job?.cancel()
        releasePlayer()
        audioManager.abandonAudioFocusRequest(focusRequest)
        listener?.onPauseStateChanged()   // 通知暂停状态已清除
    }

    /**
     * Cancelling the scope means the engine cannot start a new session after this.
     */
    fun release() {
        stop()
        audioManager.abandonAudioFocusRequest(focusRequest)
        scope.cancel()
    }
}
