/*
 * Holds the check-in note screen state for one date in a single StateFlow. refresh loads the note,
 * the photos that still exist on disk, the words learned that day and a progress stage for the
 * target word. The save methods write through the repository and then patch the state directly,
 * while adding or deleting a photo runs refresh again. saveEntries and appendEntry read the
 * current state, so until refresh has loaded it, photos are empty and the cover saved is null.
 */
package com.ixmetra.app.checkin

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixmetra.app.core.data.CheckinNote
import com.ixmetra.app.core.data.WordRepository
import com.ixmetra.app.core.ui.toast
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONArray

class DayNoteViewModel(private val repo: WordRepository, val date: String) : ViewModel() {

    /**
     * saved is never reset to false once a save or photo add sets it, and refresh keeps it because
     * it copies the existing state.
     */
    data class UiState(
        val note: CheckinNote? = null,
        val photos: List<String> = emptyList(),
        val wordsLearned: List<String> = emptyList(),   // 当天学习的单词
        val learning: LearningState = LearningState(),
        val saved: Boolean = false,
        val loaded: Boolean = false,                    // refresh 已完成
    )

    /**
     * 学习推进状态（给进度胶囊用）：stage 0=进行中(🙈未掌握) 1=已掌握(🙉) 2=已打卡(🙊强记忆) 3=已说出(🐵)
     * days = 该词累计学习天数（打卡天）。
     */
    data class LearningState(
        val phrase: String? = null,
        val stage: Int = 0,
        val days: Int = 0,
    )

    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    fun refresh() {
        viewModelScope.launch {
            try {
                var note = repo.getNote(date)
                // 旧数据可能把 filesDir/checkin_photos/<file> 误存了 "/checkin_photos/<file>"
                val p = note?.photoPath
                // The stored path is repaired when it has the old relative prefix or no longer
                // exists on disk. If the day's photo file does exist, its absolute path is saved
                // and used locally. For example, "/checkin_photos/a.jpg" is replaced by the real
                // file's absolute path.
                if (note != null && p != null && (p.startsWith("/checkin_photos/") || !File(p).exists())) {
                    // 当天的照片文件实际存在时，改存它的绝对路径
                    val real = photoFile()
                    if (real.exists()) {
                        repo.saveNote(date, real.absolutePath, note.noteText, note.title.orEmpty(), note.mood.orEmpty(), note.location.orEmpty(), note.tags, note.birdId, note.weather)
                        note = note.copy(photoPath = real.absolutePath)
                    }
                }
                val words = repo.wordsLearnedOn(date)
                _ui.update {
                    // Paths whose files were removed outside the app are hidden here but stay in
                    // the repository.
                    val photos = repo.notePhotos(date).filter { File(it).exists() }  // 只保留实际存在的文件
                    it.copy(note = note, photos = photos, wordsLearned = words, learning = buildLearning(words), loaded = true)
                }
            } finally {
                // 无论加载成功还是抛错都标记为已载入
                _ui.update { it.copy(loaded = true) }
            }
        }
    }

    /** 由当天目标词 + 历史已学天数 + 当天是否打卡/是否学过，推出胶囊需要的三值 */
    private suspend fun buildLearning(wordsLearned: List<String>): LearningState {
        val t = repo.getTargetWord()
        val days = repo.learnedDaysMap()[t.id] ?: 0  // 累计学习天数（打卡天）
        // The branch order sets priority: a spoken word gives 3 even if the day is also checked
        // in, and a check-in gives 2 before the learned-words list is looked at. days falls back
        // to 0 when the word has no entry in the map.
        return when {
            t.spoken                   -> LearningState(t.text, 3, days)  // 真正「说了一次」=最高，直接跳 🐵
            repo.isCheckedIn(date)     -> LearningState(t.text, 2, days)  // 体验=强记忆 🙊（早于「说出」）
            t.text in wordsLearned     -> LearningState(t.text, 1, days)  // 加词当日=已掌握 🙉
            else                       -> LearningState(t.text, 0, days)  // 已加未学=进行中 🙈
        }
    }

    fun photoFile() = repo.notePhotoFile(date)
    fun newPhotoFile() = repo.newNotePhotoFile(date)

    fun onPhotoTaken(path: String) {
        viewModelScope.launch {
            repo.addNotePhoto(date, path)   // 拍照只落图，不开编辑框
            // saved is set before refresh, which only adds the new photo to the list.
            _ui.update { it.copy(saved = true) }
            refresh()
        }
    }

    fun saveEntries(entries: List<String>) {
        viewModelScope.launch {
            val photos = _ui.value.photos
            // Blank entries are dropped and the rest joined by newlines, so ["a", " ", "b"] gives
            // "a\nb".
            val text = entries.filter { it.isNotBlank() }.joinToString("\n")
            val cur = _ui.value.note
            // 主封面图取照片列表的第一张
            val cover = photos.firstOrNull()
            // Title, mood, location, tags, bird and weather are carried over from the loaded note;
            // with no note they become empty strings or null.
            repo.saveNote(date, cover, text, cur?.title.orEmpty(), cur?.mood.orEmpty(), cur?.location.orEmpty(), cur?.tags, cur?.birdId, cur?.weather.orEmpty())
            _ui.update {
                it.copy(
                    saved = true,
                    note = CheckinNote(date, cover, text, birdId = cur?.birdId ?: 0L, title = cur?.title.orEmpty(), mood = cur?.mood.orEmpty(), tags = cur?.tags, location = cur?.location.orEmpty(), weather = cur?.weather.orEmpty())
                )
            }
        }
    }

    /** 保存正文与心情/天气/地点/标签/鸟等结构化字段。 */
    fun saveFull(text: String, mood: String, location: String, tags: List<String>, birdId: Long?, weather: String) {
        viewModelScope.launch {
            val cover = _ui.value.photos.firstOrNull()
            val cur = _ui.value.note
            val title = cur?.title.orEmpty()
            // An empty tag list is stored as null rather than "[]"; otherwise it becomes a JSON
            // array string.
            val tagsJson = if (tags.isEmpty()) null else JSONArray(tags).toString()
            repo.saveNote(date, cover, text, title, mood, location, tagsJson, birdId, weather)
            _ui.update {
                // With no loaded note a new one is built. A null birdId is kept as 0L in state
                // even though null was passed to the repository.
                it.copy(
                    saved = true,
                    note = it.note?.copy(noteText = text, birdId = birdId ?: 0L, mood = mood, tags = tagsJson, location = location, weather = weather)
                        ?: CheckinNote(date, cover, text, birdId = birdId ?: 0L, mood = mood, tags = tagsJson, location = location, weather = weather)
                )
            }
        }
    }

    /** 追加一条评论：与已有各行合并后整体保存 */
    fun appendEntry(text: String) {
        // Existing lines are trimmed and blank ones dropped before the new text is added;
        // saveEntries then drops the new text if it is blank.
        val cur = _ui.value.note?.noteText.orEmpty().split('\n').map { it.trim() }.filter { it.isNotBlank() }
        saveEntries(cur + text)
    }

    fun deletePhoto(context: Context, path: String) {
        viewModelScope.launch {
            repo.deleteNotePhoto(date, path)
            // refresh starts its own coroutine, so the toast can appear before the photo list
            // reloads.
            refresh()
            toast(context, "照片已删除")
        }
    }
}
