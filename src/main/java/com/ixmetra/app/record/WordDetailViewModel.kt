package com.ixmetra.app.record

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixmetra.app.core.data.BirdResponse
import com.ixmetra.app.core.data.Word
import com.ixmetra.app.core.data.WordRepository
import com.ixmetra.app.core.ui.toast
import com.ixmetra.app.course.needsSentenceSwitch
import com.ixmetra.app.course.recommendSentence
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 单个词/句的详情 ViewModel：加载详情、录下鸟鸟的响应、回放录音。
 * 录音与回放都交给 Recorder。
 */
class WordDetailViewModel(
    private val repo: WordRepository,
    private val context: Context,
) : ViewModel() {

    data class UiState(
        val word: Word? = null,              // null = 加载中
        val playDays: Int = 0,               // 学过这个词的天数
        val playCount: Int = 0,              // 播放记录的总次数
        val playDates: List<String> = emptyList(),   // 每次播放记录的时间
        val lastPlayed: String? = null,               // 最近一次播放的时间
        val responses: List<BirdResponse> = emptyList(), // 鸟鸟对这个词的历次响应
        val recState: RecState = RecState.Idle,  // 鸟鸟录响应的状态
        val durationMs: Int = 0,
        val wordPlaying: Boolean = false,        // 正在回放这个词的原录音
        val playingResponseId: Long? = null,     // 正在回放哪条鸟鸟响应（按 id）
        val refreshing: Boolean = false,         // 刷新进行中
        val switchHint: String? = null,          // 提议换句的提示，null=不提示
    )

    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    private val recorder = Recorder()
    private var wordId: String? = null
    /**
     * Holds the response file while a take is in progress, so onCleared can delete it if the
     * ViewModel goes away first; every finished take sets it back to null.
     */
    private var pendingFile: File? = null
    /**
     * playWord and playResponse share one timer that clears whichever playing flag is set;
     * starting any playback cancels the previous timer so it cannot clear the new flag.
     */
    private var playClearJob: Job? = null

    /**
     * Call this before anything else: without a wordId, refresh returns at once, word stays null
     * and every action that reads word returns early.
     */
    fun init(wordId: String) {
        this.wordId = wordId
        viewModelScope.launch { refresh() }
    }

    /** 从库重新拉取这个词的详情与统计 */
    suspend fun refresh() {
        val wid = wordId ?: return
        _ui.update { it.copy(refreshing = true) }
        val words = repo.getAllWords()
        // All words are loaded, not just one, because recommendSentence below picks a replacement
        // from the full list.
        val word = words.firstOrNull { it.id == wid } ?: run {
            _ui.update { it.copy(refreshing = false) }   // 词不存在也别把刷新态卡死
            return
        }
        // Play statistics come from three separate repository calls, all keyed by the same wid.
        val plays = repo.playsByWord(wid)
        _ui.update {
            it.copy(
                word = word,
                playDays = repo.learnedDaysByWord(wid),
                playCount = plays.size,
                playDates = plays.map { p -> p.date },
                lastPlayed = plays.maxOfOrNull { p -> p.date },
                responses = repo.birdResponses(wid),                 // 历次鸟鸟对它的响应
                refreshing = false,
                // 需要换句时给出提示，有推荐句就附在后面
                switchHint = if (needsSentenceSwitch(word)) "「${word.text}」这句教了挺久啦，试试换一句" +
                    (recommendSentence(word, words)?.let { "：$it" } ?: "") else null,
            )
        }
    }

    /** 回放这个词的原录音 */
    fun playWord() {
        val word = _ui.value.word ?: return
        if (word.recordPath == null) return
        // The same button toggles: a second tap while the word is playing only stops it.
        if (_ui.value.wordPlaying) { stopListen(); return }   // 正在播 → 再点停止
        stopListen()
        val path = repo.recordingFile(word.id)
        recorder.playListen(path)
        _ui.update { it.copy(wordPlaying = true) }
        playClearJob?.cancel()
        playClearJob = viewModelScope.launch {
            // No end-of-playback callback is used; a timer clears the flag instead, after the
            // recorded duration (4000 ms if unknown) plus 500 ms, e.g. a 2300 ms recording clears
            // after 2800 ms.
            delay((word.recordDurationMs ?: 4000).toLong() + 500L)
            if (_ui.value.wordPlaying) _ui.update { it.copy(wordPlaying = false) }
        }
    }

    /** 打上或取消这个词的「疑似开口」标记 */
    fun toggleMimicking() {
        val word = _ui.value.word ?: return
        viewModelScope.launch {
            // The new value is the opposite of the flag on the loaded word; refresh then reloads
            // the stored state into the UI.
            val on = !word.markMimicking
            repo.setWordMimicking(word.id, on)
            toast(context, if (on) "已标记「疑似开口」，听到它开口就录下来对比吧" else "已取消「疑似开口」标记")
            refresh()
        }
    }

    /** 收藏或取消收藏这个词 */
    fun toggleFavorite() {
        val word = _ui.value.word ?: return
        viewModelScope.launch {
            repo.toggleWordFavorite(word.id, !word.favorite)
            refresh()
        }
    }

    /** 把这个词标记为学会；已学会就不重复标。 */
    fun markSpoken() {
        val word = _ui.value.word ?: return
        // An already-spoken word gets no repository write and no toast.
        if (word.spoken) return
        viewModelScope.launch {
            repo.markSpoken(word.id)
            toast(context, "恭喜！「${word.text}」学会啦")
            refresh()
        }
    }

    /** 回放鸟鸟的某次响应；播放时长至少按 1 秒算。 */
    fun playResponse(r: BirdResponse) {
        stopListen()
        recorder.playListen(File(r.filePath))
        _ui.update { it.copy(playingResponseId = r.id) }
        playClearJob?.cancel()
        playClearJob = viewModelScope.launch {
            // Short takes wait at least 1500 ms in total: 300 ms waits 1500 ms, 2000 ms waits 2500
            // ms; the id check means a timer only clears its own response.
            delay(r.durationMs.coerceAtLeast(1000).toLong() + 500L)
            if (_ui.value.playingResponseId == r.id) _ui.update { it.copy(playingResponseId = null) }
        }
    }

    /** 录下鸟鸟对这个词的响应；正在录时再调用则结束录音。 */
    fun startResponse() {
        val word = _ui.value.word ?: return
        // Tapping while Recording finishes the take; any state other than Idle or Recording is
        // ignored.
        if (_ui.value.recState == RecState.Recording) { completeResponse(); return }
        if (_ui.value.recState != RecState.Idle) return

        val file = repo.newResponseFile(word.id)
        pendingFile = file
        // Set before the recorder starts: a failed start calls back at once, and its Idle must
        // stand.
        _ui.update { it.copy(recState = RecState.Recording) }
        // The stop callback is launched in viewModelScope, so file checks, toasts and state
        // updates run there, whatever thread calls it.
        recorder.start(file, RESPONSE_MAX_MS) { reason, ms ->
            viewModelScope.launch {
                // Files shorter than Recorder.MIN_VALID_BYTES count as empty whatever the stop
                // reason.
                val hasFile = file.length() >= Recorder.MIN_VALID_BYTES
                when {
                    reason == Recorder.StopReason.CANCEL -> {
                        file.delete(); pendingFile = null
                        _ui.update { it.copy(recState = RecState.Idle) }
                    }
                    reason == Recorder.StopReason.ERROR -> {
                        file.delete(); pendingFile = null
                        toast(context, "录音失败，再试一次"); _ui.update { it.copy(recState = RecState.Idle) }
                    }
                    // A take is kept when the file is large enough and it either stopped for a
                    // reason other than SILENCE or the recorder heard speech; a SILENCE stop with
                    // hadSpeech false falls through to the else branch and is discarded.
                    hasFile && (reason != Recorder.StopReason.SILENCE || recorder.hadSpeech) -> {
                        saveResponse(file, ms)
                    }
                    else -> {
                        file.delete(); pendingFile = null
                        toast(context, "没听到鸟声，再试一次"); _ui.update { it.copy(recState = RecState.Idle) }
                    }
                }
            }
        }
    }

    fun completeResponse() {
        // A second stop request after the state has left Recording does nothing.
        if (_ui.value.recState != RecState.Recording) return   // 停止竞态幂等守卫
        recorder.stop(Recorder.StopReason.COMPLETE)
    }

    fun cancelResponse() {
        if (_ui.value.recState != RecState.Recording) return   // 停止竞态幂等守卫
        recorder.stop(Recorder.StopReason.CANCEL)
    }

    /**
     * recState returns to Idle only after the save and the refresh have finished.
     */
    private suspend fun saveResponse(src: File, durationMs: Int) {
        val word = _ui.value.word ?: return
        repo.saveBirdResponse(word.id, src, durationMs)
        pendingFile = null
        // A milestone is added for each saved response.
        repo.addMilestone("疑似开口了")
        toast(context, "鸟声已保存，点它回放听听对比")
        refresh()   // 重新拉取 responses
        _ui.update { it.copy(recState = RecState.Idle) }
    }

    private fun stopListen() {
        // Stops any playback, cancels the pending clear timer and resets both playing flags.
        recorder.stopListen(); playClearJob?.cancel()
        _ui.update { it.copy(wordPlaying = false, playingResponseId = null) }
    }

    override fun onCleared() {
        // Any unsaved take is deleted along with the recorder's release.
        recorder.release(); pendingFile?.delete(); pendingFile = null
    }
}

// 单轮作答时长上限，毫秒。
const val RESPONSE_MAX_MS = 8000

// 倒退计算连续天数：从最晚的日期起逐日往前数；断了停。
fun consecutiveDays(dates: List<String>): Int {
    // Matching uses LocalDate.toString, so only ISO yyyy-MM-dd strings in the list can match; e.g.
    // latest day D, with D-1 present and D-2 absent, gives 2.
    val set = dates.toSet()
    // An empty list gives 0, and an unparsable latest string also gives 0 on the next line.
    val latest = dates.maxOrNull() ?: return 0
    var day = runCatching { LocalDate.parse(latest) }.getOrNull() ?: return 0
    var count = 0
    while (set.contains(day.toString())) {
        count++
        day = day.minusDays(1)
    }
    return count
}
