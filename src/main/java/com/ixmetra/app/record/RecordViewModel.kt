/*
 * Drives a screen that records spoken takes of words or sentences and keeps the result in one
 * UiState flow. refresh loads the word list from the repository and picks the target, and
 * startRecording writes a new take into that word's recording file. Before a take, any earlier
 * take is moved to a .bak file, so cancelled, failed or silent takes can put it back. Recorder
 * reports each stop through a callback that sets the state to Done or back to Idle. saveRecording
 * stores a Done take and deletes the backup later, and playListen plays a take and clears the
 * playing marker on a timer.
 */
package com.ixmetra.app.record

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixmetra.app.core.data.Word
import com.ixmetra.app.core.data.WordRepository
import com.ixmetra.app.core.ui.toast
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RecordViewModel(private val repo: WordRepository, private val context: Context) : ViewModel() {
    /**
     * recState moves to Recording at the end of startRecording, to Done only in the recorder
     * callback for a valid take, and to Idle on cancel, failure, discard or save.
     */
    data class UiState(
        val words: List<Word> = emptyList(),
        val target: Word? = null,
        val recordedCount: Int = 0,
        val learnedDays: Map<String, Int> = emptyMap(),
        val recState: RecState = RecState.Idle,
        val playingWordId: String? = null,
        val durationMs: Int = 0,
        val unlocked: Boolean = false,
        val birdName: String = "小绿",
        val refreshing: Boolean = false,
    )

    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    /**
     * Word id that refresh prefers as target; set by initTask and startNewRecording, cleared after
     * a save so the next unrecorded word is chosen.
     */
    private var selectedWordId: String? = null
    private val recorder = Recorder()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The .bak file holding the previous take of the current target; null when there is none or
     * once it has been restored or handed off by saveRecording.
     */
    private var backupFile: java.io.File? = null
    private var playClearJob: Job? = null

    init {
        // Runs alongside any initTask call, which is why initTask sets selectedWordId before
        // launching.
        viewModelScope.launch { refresh() }
    }

    suspend fun refresh() {
        repo.ensureSeeded()
        val list = repo.getAllWords()
        // Target order: the pinned id, else the first word with no recording, else the last word.
        // For example, with A recorded and B and C not, nothing pinned gives B, and with every
        // word recorded it gives C.
        val target = selectedWordId?.let { id -> list.firstOrNull { it.id == id } }
            ?: list.firstOrNull { it.recordPath == null }
            ?: list.lastOrNull()
        _ui.update {
            it.copy(
                words = list,
                target = target,
                recordedCount = repo.recordedCount(),
                learnedDays = repo.learnedDaysMap(),
                unlocked = true,
                birdName = repo.mainBirdName(),
            )
        }
    }

    fun startRecording() {
        val st = _ui.value
        if (st.recState == RecState.Recording) return
        val target = st.target ?: return
        // Any playback is stopped first, so it ends before a new take is written.
        stopListen()
        // launch a coroutine first to handle the backup of an existing take
        viewModelScope.launch {
            val file = repo.recordingFile(target.id)
            // Cleared before each take, so restoreBackup and saveRecording only act on a backup
            // made for this take. A take not saved (Done) is dropped instead, and the backup of
            // the saved take is kept for this one.
            if (st.recState == RecState.Done && backupFile != null) file.delete() else backupFile = null
            if (file.exists()) {
                val bak = java.io.File(file.parentFile, target.id + ".m4a.bak")
                runCatching {
                    if (bak.exists()) bak.delete()
                    // Move current to backup path (so real file is clean for new write)
                    if (file.renameTo(bak)) {
                        backupFile = bak
                    }
                }
            }
            // The callback handles each stop in a new coroutine. Its branches are checked in
            // order, so CANCEL and ERROR win over the size and speech checks.
            recorder.start(file) { reason, ms ->
                viewModelScope.launch {
                    // Validate before declaring success: silent or too-short audio is not accepted.
                    val bytes = file.length()
                    // For example, a SILENCE stop with speech heard and a file of at least
                    // MIN_VALID_BYTES reaches the Done branch with durationMs set to ms, while a
                    // smaller file falls to the else branch.
                    val tooShort = bytes < Recorder.MIN_VALID_BYTES
                    val noAudio = reason == Recorder.StopReason.SILENCE && !recorder.hadSpeech
                    when {
                        reason == Recorder.StopReason.CANCEL -> {
                            file.delete()
                            restoreBackup()
                            _ui.update { it.copy(recState = RecState.Idle) }
                        }
                        reason == Recorder.StopReason.ERROR -> {
                            context.toast("录音失败，再试一次")
                            restoreBackup()
                            _ui.update { it.copy(recState = RecState.Idle) }
                        }
                        reason == Recorder.StopReason.COMPLETE && !recorder.hadSpeech -> {
                            context.toast("没听到声音，再试一次")
                            file.delete()
                            restoreBackup()
                            _ui.update { it.copy(recState = RecState.Idle) }
                        }
                        !tooShort && !noAudio -> {
                            _ui.update { it.copy(recState = RecState.Done, durationMs = ms) }
                        }
                        else -> {
                            // Recording was too brief or silent; put the previous take back.
                            context.toast("没听到声音，再试一次")
                            file.delete()
                            restoreBackup()
                            _ui.update { it.copy(recState = RecState.Idle) }
                        }
                    }
                }
            }
            // Set after recorder.start returns; the Done or Idle update arrives later from the
            // callback.
            _ui.update { it.copy(recState = RecState.Recording) }
        }
    }

    fun restartRecording() {
        if (_ui.value.recState == RecState.Recording) {
            // The CANCEL callback deletes this take and restores the backup.
            recorder.stop(Recorder.StopReason.CANCEL)
            _ui.update { it.copy(recState = RecState.Idle) }
            viewModelScope.launch {
                // The 200 ms pause leaves a gap for that cancel handling before startRecording
                // moves the same file again.
                kotlinx.coroutines.delay(200)
                startRecording()
            }
        } else {
            startRecording()
        }
    }

    fun initTask(wordId: String?) {
        // Selected at once, so a refresh still running from init cannot put another target back.
        if (wordId != null) selectedWordId = wordId
        viewModelScope.launch {
            refresh()
            if (wordId != null) {
                // If the id is not in the list, selectedWordId stays set, and refresh falls back
                // to the first unrecorded word.
                val found = _ui.value.words.firstOrNull { it.id == wordId }
                if (found != null) {
                    selectedWordId = found.id
                    _ui.update { it.copy(target = found) }
                }
            }
        }
    }

    // Creates a new sentence, then starts recording it
    fun startNewRecording(text: String) {
        if (text.isBlank()) { context.toast("先写下要教的句子"); return }
        viewModelScope.launch {
            // A retry of this task's sentence records it again rather than adding a copy. It is
            // looked up by id, as a refresh still running from the screen's start may have put
            // another target in place.
            val word = selectedWordId?.let { id -> repo.getAllWords().firstOrNull { it.id == id } }
                ?.takeIf { it.recordPath == null && it.text == text.trim() }
                ?: repo.addWord(text)
            // Pinning the id keeps later refreshes on this word until it is saved.
            selectedWordId = word.id
            _ui.update { it.copy(target = word) }
            startRecording()
        }
    }

    private fun restoreBackup() {
        val bak = backupFile ?: return
        // Cleared before the rename, so a second call does nothing even if the rename fails.
        backupFile = null
        runCatching {
            // Stripping the suffix gives back the take name, for example "x.m4a.bak" becomes
            // "x.m4a".
            val target = java.io.File(bak.parentFile, bak.name.removeSuffix(".bak"))
            if (target.exists()) target.delete()
            if (bak.exists()) bak.renameTo(target)
        }
    }

    private fun stopListen() {
        recorder.stopListen()
        playClearJob?.cancel()
        // Also cancels the timer in playClearJob, so an old timer cannot clear a later playback.
        _ui.update { it.copy(playingWordId = null) }
    }

    fun cancelRecording() {
        if (_ui.value.recState != RecState.Recording) return
        // File cleanup and backup restore happen in the recorder callback, not here.
        recorder.stop(Recorder.StopReason.CANCEL)
        _ui.update { it.copy(recState = RecState.Idle) }
    }

    /** Drops a finished take that was not saved and puts the previous take back. */
    fun discardRecording() {
        if (_ui.value.recState != RecState.Done) return
        // Deletes the unsaved Done take before the backup is renamed back into its place.
        _ui.value.target?.let { repo.recordingFile(it.id).delete() }
        restoreBackup()
        _ui.update { it.copy(recState = RecState.Idle) }
    }

    fun completeRecording() {
        if (_ui.value.recState != RecState.Recording) return
        // The callback then decides between Done and Idle from the speech and size checks.
        recorder.stop(Recorder.StopReason.COMPLETE)
    }

    fun rerecord() {
        startRecording()
    }

    fun playListen(word: Word? = null) {
        if (_ui.value.recState == RecState.Recording) return
        val w = word ?: _ui.value.target ?: return
        // Plays only if the word has a stored path or a take file exists on disk.
        if (w.recordPath == null && !repo.recordingFile(w.id).exists()) return
        // Tapping the word that is already playing stops it instead.
        if (_ui.value.playingWordId == w.id) {
            stopListen()
            return
        }
        stopListen()
        context.toast("正在播放，听听清楚不")
        recorder.playListen(repo.recordingFile(w.id))
        _ui.update { it.copy(playingWordId = w.id) }
        playClearJob?.cancel()
        playClearJob = viewModelScope.launch {
            // The marker is cleared 500 ms after the expected length: a 3200 ms take clears after
            // 3700 ms, and no stored duration gives 4500 ms.
            val ms = (w.recordDurationMs ?: 4000) + 500L
            kotlinx.coroutines.delay(ms)
            // Checked again so a newer playback of another word keeps its marker.
            if (_ui.value.playingWordId == w.id) _ui.update { it.copy(playingWordId = null) }
        }
    }

    fun toggleFavorite(word: Word) {
        viewModelScope.launch {
            val next = !word.favorite
            repo.toggleWordFavorite(word.id, next)
            // Reloads the words so the shown favorite state comes from the repository.
            refresh()
            context.toast(if (next) "已收藏「${word.text}」" else "已取消收藏「${word.text}」")
        }
    }

    fun deleteRecording(word: Word) {
        // Only allowed while Idle, so a take being recorded or awaiting save is not affected.
        if (_ui.value.recState != RecState.Idle) return
        stopListen()
        viewModelScope.launch {
            repo.deleteRecording(word)
            refresh()
            context.toast("「${word.text}」的录音已删除")
        }
    }

    fun saveRecording(onDone: () -> Unit = {}) {
        // The state is read once here, so the launched work uses the durationMs and target of the
        // take being saved.
        val st = _ui.value
        if (st.recState != RecState.Done) return
        val target = st.target ?: return
        viewModelScope.launch {
            if (!st.unlocked && target.recordPath == null && repo.recordedCount() >= 5) {
                context.toast("完整版专属 · 买断 58 元（首发 38）"); _ui.update { it.copy(recState = RecState.Idle) }; return@launch
            }
            // A backup means this take replaces an earlier one for the same word.
            val backup = backupFile
            if (backup != null) context.toast("新录音将替换原来的「${target.text}」")
            repo.saveRecording(target, st.durationMs)
            if (backup != null) {
                backupFile = null
                // The old take is kept for BAK_KEEP_MS (10 s) after saving, then deleted on the
                // main looper. It leaves the .bak name first, so a new take's backup is not deleted.
                val old = java.io.File(backup.path + ".old")
                backup.renameTo(old)
                handler.postDelayed({ runCatching { old.delete() } }, BAK_KEEP_MS)
                context.toast("已替换")
            } else {
                context.toast("第 ${target.sortOrder} 句「${target.text}」保存好了！")
            }
            // Unpinning lets the refresh move the target to the next unrecorded word.
            selectedWordId = null
            refresh()
            // State returns to Idle only after the refresh, and onDone is called after both.
            _ui.update { it.copy(recState = RecState.Idle) }
            onDone()
        }
    }

    fun pullRefresh() {
        // Guards against overlapping refreshes while one is running.
        if (_ui.value.refreshing) return
        viewModelScope.launch {
            _ui.update { it.copy(refreshing = true) }
            refresh()
            context.toast("词库已是最新")
            // Keeps the refreshing flag on for at least 600 ms after the reload.
            kotlinx.coroutines.delay(600)
            _ui.update { it.copy(refreshing = false) }
        }
    }

    override fun onCleared() {
        // Stops any recording or playback still held by Recorder when the screen goes away.
        recorder.release()
    }

    companion object {
        /**
         * How long the replaced take is kept as a .old file after a save before it is deleted.
         */
        private const val BAK_KEEP_MS = 10_000L
    }
}
