/*
 * Builds and edits the state of a course-planning screen. refresh reads a settings snapshot,
 * builds the course with CourseBuilder, restores the saved selection and picks a sentence-switch
 * hint, publishing all of it as one UiState through ui. toggleSelect and selectAll change only the
 * selection. savePlan writes the selection back as the comma-joined COURSE_PLAN_IDS value that
 * refresh parses. Until refresh finishes, the course has no play words, so selectAll selects
 * nothing and savePlan calls onEmpty.
 */
package com.ixmetra.app.course

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixmetra.app.core.data.SettingsKeys
import com.ixmetra.app.core.data.SettingsStore
import com.ixmetra.app.core.data.WordRepository
import com.ixmetra.app.core.domain.CoursePlanner
import com.ixmetra.app.core.ui.toast
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CourseViewModel(
    private val repo: WordRepository,
    private val settings: SettingsStore,
    private val context: Context
) : ViewModel() {

    data class UiState(
        val course: CoursePlanner.Course = CoursePlanner.Course(emptyList(), emptyList(), 7),
        val selectedIds: Set<String> = emptySet(),
        val switchHint: String? = null
    )

    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    fun refresh() {
        viewModelScope.launch {
            val s = settings.snapshot()
            val course = CourseBuilder.build(repo, s)
            val allIds = course.playWords.map { it.id }.toSet()
            // Parses the stored comma list, drops blank entries and keeps only ids still in the
            // course; for example "a,,b,z" with playable {a,b,c} gives {a,b}.
            val saved = s[SettingsKeys.COURSE_PLAN_IDS]
                ?.split(",")
                ?.filter { it.isNotBlank() }
                ?.toSet()
                ?.intersect(allIds) ?: emptySet()

            // Only the first play word needing a switch gets a hint; without one, switchHint is
            // null.
            val switchWord = course.playWords.firstOrNull { needsSentenceSwitch(it) }
            val hint = switchWord?.let {
                val alt = recommendSentence(it, repo.getAllWords())
                if (alt != null) "「${it.text}」这句教了挺久啦，试试换一句：$alt"
                else "「${it.text}」这句教了挺久啦，试试换一句"
            }

            // An empty saved selection, whether nothing was stored or no stored id is still
            // playable, falls back to selecting every play word.
            _ui.update {
                it.copy(
                    course = course,
                    selectedIds = if (saved.isEmpty()) allIds else saved,
                    switchHint = hint
                )
            }
        }
    }

    fun toggleSelect(wordId: String) {
        val set = _ui.value.selectedIds
        _ui.update {
            // Flips membership: a selected id is removed and any other id is added.
            val newSet = if (set.contains(wordId)) set - wordId else set + wordId
            it.copy(selectedIds = newSet)
        }
    }

    fun selectAll(on: Boolean) {
        // true selects the ids of all current play words; false clears the selection.
        _ui.update {
            it.copy(
                selectedIds = if (on) _ui.value.course.playWords.map { w -> w.id }.toSet() else emptySet()
            )
        }
    }

    /** 保存选中的句子为今日教学计划；没有可播放的句子时调用 onEmpty */
    fun savePlan(onEmpty: () -> Unit) {
        viewModelScope.launch {
            val ui = _ui.value
            // Checked before the selection, so a course without play words always reaches onEmpty.
            if (ui.course.playWords.isEmpty()) {
                onEmpty()
                return@launch
            }
            if (ui.selectedIds.isEmpty()) {
                toast(context, "请至少选择一个句子加入教学计划")
                return@launch
            }
            // Joined with commas, the same format refresh splits on.
            settings.setString(SettingsKeys.COURSE_PLAN_IDS, ui.selectedIds.joinToString(","))
            toast(context, "今日计划已保存，到点自动播放")
        }
    }
}
