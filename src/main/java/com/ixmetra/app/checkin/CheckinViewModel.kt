/*
 * Builds the check-in screen state from the word repository and settings: each refresh first
 * records any skipped days as missed, then derives the streak, missed-day and best-streak counts,
 * the selected month's calendar sets, an eight-day life timeline and the play totals, and
 * publishes them in one StateFlow update. The milestone and spoken-word actions write through the
 * repository, show a toast and then call refresh. Changing the month also works through refresh,
 * which reads the month back out of the current state.
 */
package com.ixmetra.app.checkin

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixmetra.app.core.data.CheckinNote
import com.ixmetra.app.core.data.SettingsKeys
import com.ixmetra.app.core.data.SettingsStore
import com.ixmetra.app.core.data.Word
import com.ixmetra.app.core.data.WordRepository
import com.ixmetra.app.core.ui.toast
import java.time.LocalDate
import java.time.YearMonth
import org.json.JSONArray
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** 签到日历、生活时间线与开口记录的 ViewModel。 */
class CheckinViewModel(
    private val repo: WordRepository,
    private val settings: SettingsStore,
    private val context: Context
) : ViewModel() {

    /**
     * Immutable snapshot rendered by the UI; every field except month and showRelinkDialog is
     * overwritten on each refresh, and the date sets and map keys hold ISO yyyy-MM-dd strings.
     */
    data class UiState(
        val unlocked: Boolean = false,
        val species: String = "八哥",
        val birdName: String = "",
        val streakDays: Int = 0,          // 当前连续签到
        val monthLearned: Int = 0,
        val monthMissed: Int = 0,
        val month: YearMonth = YearMonth.now(),
        val monthLearnedDays: Set<String> = emptySet(),   // yyyy-MM-dd
        val monthMissedDays: Set<String> = emptySet(),
        val monthRecordDays: Set<String> = emptySet(),    // 当月写过日记/拍照/练习/开口的日期
        val firstMissedDay: Int? = null,
        val recorded: List<Word> = emptyList(),
        val learnedDays: Map<String, Int> = emptyMap(),
        val missedStreak: Int = 0,
        val bestStreak: Int = 0,
        val showRelinkDialog: Boolean = false,
        /** 生活时间线：[日期, 一句话标题, 是否有照片, 是否有日记, 是否有练习, 是否写成日记(多行), 是否里程碑] */
        val timeline: List<TimelineItem> = emptyList(),
        val notes: List<CheckinNote> = emptyList(),   // 全部每日记录
        val totalLearnedDays: Int = 0,
        val totalPlayedMs: Long = 0
    )

    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    fun refresh() {
        viewModelScope.launch {
            val prefs = settings.snapshot()
            // 把上次结算后漏掉的天记成断签
            settleMissed(prefs)
            // settleMissed has already written its missed rows by this point, so the counts below
            // see the skipped days as missed.
            val today = LocalDate.now()

            val allCheckins = repo.allCheckins()
            val learnedSet = allCheckins.filter { it.status == "learned" }.map { it.date }.toSet()
            val missedSet = allCheckins.filter { it.status == "missed" }.map { it.date }.toSet()

            // 断签计数：从昨天往前连续漏的天数，今天已签则为 0
            val todayStr = today.toString()
            val todayDone = learnedSet.contains(todayStr)
            // Walks back from yesterday while each day is missed; a learned or unrecorded day ends
            // the count.
            var missedStreak = 0; var y = today.minusDays(1)
            while (missedSet.contains(y.toString())) { missedStreak++; y = y.minusDays(1) }
            if (todayDone) missedStreak = 0
            // 当前连续签到：连续漏满 3 天才算中断，今天未签不算中断
            var best = 0; var c = 0; var m = 0; var cursor = today
            // Only learned days add to c; up to two consecutive missed days are bridged, a third
            // ends the walk, and a day with no record ends it unless it is today. Example, from
            // today back: no record, learned, missed, learned, learned, then no record gives c =
            // 3.
            while (true) {
                val ds = cursor.toString()
                if (learnedSet.contains(ds)) { c++; m = 0 }
                else if (missedSet.contains(ds)) { m++; if (m >= 3) break }
                else { if (cursor != today) break }
                cursor = cursor.minusDays(1)
            }
            run {
                var cur2 = 0; var miss2 = 0; var best2 = 0
                // Same rule over the full history: the current run resets only after three
                // consecutive non-learned entries, and best2 keeps the longest run reached.
                for (ch in allCheckins.asReversed()) {
                    if (ch.status == "learned") { cur2++; miss2 = 0; best2 = maxOf(best2, cur2) }
                    else { miss2++; if (miss2 >= 3) { cur2 = 0; miss2 = 0 } }
                }
                // The stored best streak is only raised, never lowered, so a streak that has since
                // been broken still counts.
                best = maxOf(prefs[BEST_STREAK_KEY] ?: 0, best2)
                if (best > (prefs[BEST_STREAK_KEY] ?: 0)) {
                    settings.setInt(BEST_STREAK_KEY, best) }
            }

            // The relink prompt needs today signed in, one or two missed days straight before
            // today, and no earlier prompt today; storing today's date right after limits it to
            // once a day.
            val showRelink = todayDone && run {
                // 复签过、且昨天之前连续漏 1–2 天，今天只提醒一次（第 3 天起按断签算）
                var cnt = 0; var d = today.minusDays(1)
                while (missedSet.contains(d.toString())) { cnt++; d = d.minusDays(1) }
                cnt in 1..2 && prefs[RELINK_SHOWN_KEY] != todayStr
            }
            if (showRelink) settings.setString(RELINK_SHOWN_KEY, todayStr)

            // The month is read from the current state, so changeMonth must set it before calling
            // refresh.
            val month = _ui.value.month
            // Bounds are ISO strings, which compare in date order, so checkinsBetween can take
            // them as a range.
            val start = month.atDay(1).toString()
            val end = month.atEndOfMonth().toString()
            val infos = repo.checkinsBetween(start, end)
            val learned = infos.count { it.status == "learned" }
            val missed = infos.count { it.status == "missed" }
            val learnedDays = infos.filter { it.status == "learned" }.map { it.date }.toSet()
            val missedDays = infos.filter { it.status == "missed" }.map { it.date }.toSet()

            val bird = repo.mainBird()
            val plays = repo.allWordPlays()
            val recordDays = buildMonthRecordDays(month)
            val species = bird?.species ?: "八哥"
            val name = bird?.name ?: ""

            // 当月第一个断签日、录过音的词
            val firstMissed: Int? = infos.filter { it.status == "missed" }
                .minOfOrNull { LocalDate.parse(it.date).dayOfMonth }
            val allWords = repo.getAllWords()
            val recorded = allWords.filter { it.recordPath != null }
            val learnedDaysMap = repo.learnedDaysMap()

            // 生活时间线 + 累计已学天数 / 累计学习时长(各次播放时长之和)
            val timeline = buildTimeline(repo)
            val notes = repo.allNotes()
            // Counts distinct play dates rather than play rows. Durations are widened to Long
            // before summing so that a large total cannot overflow Int.
            val totalDays = plays.map { it.date }.distinct().size
            val totalPlayed = plays.sumOf { it.durationMs.toLong() }

            _ui.update {
                it.copy(
                    unlocked = true,
                    species = species, birdName = name,
                    streakDays = c, monthLearned = learned, monthMissed = missed,
                    monthLearnedDays = learnedDays, monthMissedDays = missedDays,
                    monthRecordDays = recordDays,
                    firstMissedDay = firstMissed, recorded = recorded, learnedDays = learnedDaysMap,
                    missedStreak = missedStreak, bestStreak = best, showRelinkDialog = showRelink,
                    timeline = timeline,
                    notes = notes,
                    totalLearnedDays = totalDays, totalPlayedMs = totalPlayed
                )
            }
        }
    }

    /** 生活时间线：照片 / 日记 / 开口 / 练习 / 里程碑，按天汇总成一句话卡片（最近 8 天）。 */
    private suspend fun buildTimeline(repo: WordRepository): List<TimelineItem> {
        // Notes with no photo of either kind and blank text are dropped, so they produce no
        // timeline day and no diary flag; associateBy keeps the last note when a date repeats.
        val notes = repo.allNotes().filter { !(it.photoPath == null && it.photoPaths == null && it.noteText.isBlank()) }
        val noteByDate = notes.associateBy { it.date }
        val spokenByDate = repo.getAllWords().filter { it.spokenAt != null }.groupBy { it.spokenAt!! }
        val mileByDate = repo.allMilestones().associateBy { it.date }
        // 有练习记录的日期
        val practiceDays = repo.playedDatesBetween("0000-01-01", LocalDate.now().toString())
        val practiceDaySet = practiceDays.toSet()
        if (noteByDate.isEmpty() && spokenByDate.isEmpty() && practiceDaySet.isEmpty() && mileByDate.isEmpty()) return emptyList()
        // ISO date strings sort in calendar order, so a descending sort followed by take(8) keeps
        // the eight most recent days that had any activity.
        val dates = (noteByDate.keys + spokenByDate.keys + practiceDaySet + mileByDate.keys)
            .sortedByDescending { it }.take(8)
        return dates.map { date ->
            val n = noteByDate[date]
            val lines = n?.noteText?.split('\n')?.map { it.trim() }?.filter { it.isNotBlank() } ?: emptyList()
            val firstLine = lines.firstOrNull()
            // 标题顺序：里程碑 > 日记首行 > 照片 > 开口 > 练习
            val photoCount = photoCountOf(n)
            // The thumbnail is the first entry of the photoPaths JSON array; an empty array or
            // text that fails to parse falls back to the single photoPath.
            val thumbPath = n?.let { n.photoPaths?.let { js -> runCatching { JSONArray(js) }.getOrNull()?.let { a -> if (a.length() > 0) a.getString(0) else null } } ?: n.photoPath }
            val sp = spokenByDate[date] ?: emptyList()
            // The play count is queried only for days known to have practice, and other days get 0
            // without a repository call.
            val pd = if (date in practiceDaySet) repo.playedCountOn(date) else 0
            val mile = mileByDate[date]
            val title = when {
                mile != null -> mile.title
                // Diary lines are cut to 14 characters plus an ellipsis. For example, a
                // 20-character first line shows its first 14 characters followed by "…", while one
                // of 14 or fewer is shown whole.
                firstLine != null -> firstLine.take(14) + if (firstLine.length > 14) "…" else ""
                photoCount > 0 -> "拍了 $photoCount 张照片"
                sp.isNotEmpty() -> "「${sp.first().text}」开口了！"
                pd > 0 -> "学了 $pd 句"
                else -> "养鸟日记"
            }
            // The second-to-last argument is the date only when a note exists for that day,
            // otherwise null.
            TimelineItem(date, title, photoCount > 0, (n?.noteText?.isNotBlank() == true), pd > 0, lines.size > 1, mile != null, n?.let { date }, thumbPath)
        }
    }

    /** 一天的照片张数：photoPaths 为 JSON 数组，没有就看单张 photoPath。 */
    internal fun photoCountOf(n: CheckinNote?): Int {
        if (n == null) return 0
        // Because runCatching is inline, the inner return leaves photoCountOf itself. A non-empty
        // array returns its length, while an empty or unparsable array falls through to the
        // single-photo check.
        n.photoPaths?.let { runCatching { val a = org.json.JSONArray(it); if (a.length() > 0) return a.length() } }
        return if (n.photoPath != null) 1 else 0
    }

    /** 该月写过日记、练习过或开口的日期集合，供日历打日记本标。 */
    private suspend fun buildMonthRecordDays(month: YearMonth): Set<String> {
        val start = month.atDay(1).toString(); val end = month.atEndOfMonth().toString()
        // Notes and spoken words are fetched for all dates, so the filter below has to clip them
        // to the month. Unlike the timeline, notes count here even when they are empty.
        val noteDays = repo.allNotes().map { it.date }.toSet()
        val playDays = repo.playedDatesBetween(start, end).toSet()
        val spokenDays = repo.getAllWords().mapNotNull { it.spokenAt }.toSet()
        // 只标"自己记过/开过口"的天：练习 + 开口(spokenAt) + 日记。
        return (noteDays + playDays + spokenDays).filter { it >= start && it <= end }.toSet()
    }

    fun changeMonth(delta: Int) {
        // For example, delta = -1 in March moves to February; plusMonths also carries across
        // years.
        _ui.update { it.copy(month = it.month.plusMonths(delta.toLong())) }
        refresh()
    }
    fun addMilestone(title: String) {
        viewModelScope.launch {
            repo.addMilestone(title)
            // Calling refresh after each repository change re-reads everything, so the timeline
            // and calendar pick up the new milestone or spoken date.
            toast(context, "里程碑已记录：$title")
            refresh()
        }
    }

    /** 见证仪式：把这个词标记为已开口 */
    fun markSpoken(word: Word) {
        viewModelScope.launch {
            repo.markSpoken(word.id)
            toast(context, "记下了！${word.text} 终于开口了，恭喜！")
            refresh()
        }
    }

    /** 撤销开口标记 */
    fun undoSpoken(word: Word) {
        viewModelScope.launch { repo.unmarkSpoken(word.id); toast(context, "已撤销开口记录"); refresh() }
    }

    /** 重新标记为已开口 */
    fun redoSpoken(word: Word) {
        viewModelScope.launch { repo.markSpoken(word.id); toast(context, "补回来了"); refresh() }
    }

    /**
     * Only hides the dialog; the shown-date already stored in refresh keeps it from coming back
     * today.
     */
    fun dismissRelink() { _ui.update { it.copy(showRelinkDialog = false) } }

    /**
     * 把「上次结算后到今天之间」漏掉的天记成断签，并把起点推到今天。
     * 已签到的天和今天不标漏。
     * lastSettledDate 空（首次/旧用户）只种下「今天」，只算从现在起。
     */
    private suspend fun settleMissed(prefs: Preferences) {
        val today = LocalDate.now()
        // A stored value that fails to parse is treated as missing, so the start point is simply
        // reset to today.
        val last = prefs[SettingsKeys.LAST_SETTLED_DATE]?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        // 首次（无结算点）或钟被往回拨（last>=今天）：只把起点种成今天，不补记漏，避免误盖断签
        if (last == null || last >= today) {
            settings.setString(SettingsKeys.LAST_SETTLED_DATE, today.toString())
            return
        }
        var d = last.plusDays(1)
        // Only days strictly between the last settled date and today are checked. For example, if
        // the last settlement was three days ago, the two days in between are examined and each
        // one without a check-in is marked missed.
        while (d < today) { if (!repo.isCheckedIn(d.toString())) repo.markMissed(d.toString()); d = d.plusDays(1) }
        // Moving the start point to today means a later refresh on the same day loops over nothing
        // and leaves today open for signing in.
        settings.setString(SettingsKeys.LAST_SETTLED_DATE, today.toString()) // 起点推到今天
    }
}
