package com.ixmetra.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixmetra.app.core.data.ArticleRepository
import com.ixmetra.app.core.data.SettingsKeys
import com.ixmetra.app.core.data.SettingsKeys.TIP_POS
import com.ixmetra.app.core.data.SettingsKeys.TIP_QUEUE
import com.ixmetra.app.core.data.SettingsStore
import com.ixmetra.app.core.data.WordRepository
import com.ixmetra.app.core.domain.GoldenPeriodCalculator
import com.ixmetra.app.core.domain.StatsCalculator
import com.ixmetra.app.course.CourseBuilder
import com.ixmetra.app.schedule.ScheduleViewModel
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Builds the home screen state from the bird and word repositories, the settings store and the
 * article repository, and holds the context only to show a Toast when the main bird changes.
 */
class HomeViewModel(
    private val repo: WordRepository,
    private val settings: SettingsStore,
    private val context: android.content.Context,
    private val articles: ArticleRepository
) : ViewModel() {

    /**
     * Defaults are what the screen shows before the first refresh finishes; unlocked stays false
     * and networkOk stays null until refresh and checkHealth fill them in.
     */
    data class UiState(
        val bird: com.ixmetra.app.core.data.Bird? = null,
        val birdName: String = "",
        val species: String = "八哥",
        // 所有鸟
        val birds: List<com.ixmetra.app.core.data.Bird> = emptyList(),
        val birdId: Long = 0L,
        val ageDays: Long? = null,
        val hatchDate: String? = null,
        val learnDays: Int? = null,
        val stage: GoldenPeriodCalculator.Stage = GoldenPeriodCalculator.Stage.NOT_STARTED,
        val infantDay: Long? = null,
        val infantAction: String = "",
        val startTeachDate: String? = null,
        val unlocked: Boolean = false,
        val greeting: String = "",
        val greetPrefix: String = "",
        val dateLine: String = "",
        val todayStatus: String = "",
        val nextTimeText: String = "",
        val streakDays: Int = 0,
        val nextLine: String = "",
        val todayTipText: String = "",
        val tipNumber: Int = 0,
        val missedText: String? = null,
        val ownerTitle: String = "",
        val level: Int = 1,
        val levelName: String = "养鸟新手",
        val todayMinutes: Int = 0,
        val recordedWords: Int = 0,
        val spokenWords: Int = 0,
        val trainingStatus: String = "待训练",
        val hasCourse: Boolean = false,
        val courseCount: Int = 0,
        val homeDays: Int? = null,
        val recentNotes: List<RecentNote> = emptyList(),
        val recommendArticles: List<RecommendArticle> = emptyList(),
        val networkOk: Boolean? = null
    )
    /**
     * Only this view model writes the state, and the screen collects the read-only ui flow below.
     */
    private val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    /**
     * Reads one settings snapshot, recomputes every section of the home screen, and publishes the
     * results in a single update at the end, so the screen never shows a half-built state.
     */
    fun refresh() {
        viewModelScope.launch {
            val all = settings.snapshot()
            val bird = repo.mainBird()
            val species = bird?.species ?: "八哥"
            val status = GoldenPeriodCalculator.status(species, bird?.hatchDate)
            val today = LocalDate.now()
            // Missing settings fall back to defaults: both playback slots are on, the morning slot
            // is at 390 minutes (06:30) and the evening slot is at 1080.
            val morningOn = all[SettingsKeys.MORNING_ENABLED] ?: true
            val eveningOn = all[SettingsKeys.EVENING_ENABLED] ?: true
            val morningMin = all[SettingsKeys.MORNING_MINUTE] ?: 390
            val eveningMin = all[SettingsKeys.EVENING_MINUTE] ?: 1080
            val birdName = bird?.name ?: ""

            val hr = LocalTime.now().hour
            // Hours up to 11 greet as morning, hours 12 to 17 use the second greeting, and hour 18
            // onward uses the evening one.
            val tod = if (hr < 12) "早上好" else if (hr < 18) "中午好" else "晚上好"
            val ownerTitle = all[SettingsKeys.PET_OWNER_TITLE] ?: "" // 主人称呼
            // dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so the modulo maps Sunday to
            // index 0, the first character, and Wednesday to index 3.
            val weekDay = "日一二三四五六"[today.dayOfWeek.value % 7]
            // 学鸟天数（从 createdAt 起算，至少 1 天）
            val homeDays = bird?.createdAt?.let { c ->
                runCatching { (java.time.temporal.ChronoUnit.DAYS.between(
                    LocalDate.parse(c.take(10)), today) + 1).toInt() }
                    .getOrNull()?.coerceAtLeast(1)
            }
            // homeDays counts the creation day itself, so a bird created today shows day 1; if
            // createdAt does not start with an ISO date, the parse fails, homeDays is null and the
            // suffix is dropped.
            val homeSuffix = homeDays?.let { " · 学鸟第 $it 天" } ?: ""
            val dateLine = "${today.monthValue}月${today.dayOfMonth}日 星期$weekDay$homeSuffix"
            val checkedInToday = repo.isCheckedIn(today.toString())
            // The course is built from the repository and the same settings snapshot, and
            // courseCount is the number of words it plays.
            val course = CourseBuilder.build(repo, all)
            val courseCount = course.playWords.size
            val todayStatus = when {
                // After check-in, the status shows how many sentences today's course plays.
                checkedInToday -> "${courseCount} 句"
                !morningOn && !eveningOn -> "没开课"
                else -> "还没学"
            }
            // Minutes are counted from midnight: 1080 splits into 18:00. The morning slot, then the
            // evening slot, is named if it is on and still ahead today. Otherwise the next slot that
            // is on: tomorrow's morning, or tomorrow's evening when the morning slot is off.
            val nextTimeText = if (!morningOn && !eveningOn) "没开课"
            else if (morningOn && LocalTime.now() < LocalTime.of(morningMin / 60, morningMin % 60)) "今早 ${ScheduleViewModel.fmtTime(morningMin)}"
            else if (eveningOn && LocalTime.now() < LocalTime.of(eveningMin / 60, eveningMin % 60)) "今晚 ${ScheduleViewModel.fmtTime(eveningMin)}"
            else if (morningOn) "明早 ${ScheduleViewModel.fmtTime(morningMin)}"
            else "明晚 ${ScheduleViewModel.fmtTime(eveningMin)}"
            // 连续打卡天数
            val streakDays = repo.streakDays(today)
            // With both slots off, the line asks the user to turn playback on; otherwise the
            // streak is appended only when it is at least one day.
            val nextLine = when {
                !morningOn && !eveningOn -> "鸟听不到课了，点这里去打开"
                else -> "下次自动播放：$nextTimeText" + if (streakDays >= 1) " · 连续打卡 $streakDays 天" else ""
            }
            // 每日小贴士：按打乱后的队列轮换，记住当前位置；队列无效时重新打乱
            val queue = all[TIP_QUEUE]?.split(",")?.mapNotNull { it.toIntOrNull() }.orEmpty()
            // TIP_POS is one past the index of the tip currently shown, so refresh reads queue[pos
            // - 1] and shows the same tip again instead of advancing.
            val pos = all[TIP_POS] ?: 0
            // A missing queue or a position of 0 falls through to the Unit.let block, which
            // shuffles all tip indices, stores them with position 1 and shows the first; a stored
            // queue of "4,1,7" with position 2 shows tip 1.
            val tipIdx = (if (queue.isNotEmpty() && pos > 0) queue.getOrNull(pos - 1) else null)
                ?: Unit.let {
                    val fresh = TIPS.indices.shuffled()
                    settings.setString(TIP_QUEUE, fresh.joinToString(","))
                    settings.setInt(TIP_POS, 1)
                    fresh.first()
                }
            // 昨天或今天定时播放没放成时的提示
            val missedCount = all[SettingsKeys.MISSED_COUNT] ?: 0
            val missedDate = all[SettingsKeys.MISSED_DATE]
            val yesterday = today.minusDays(1).toString()
            // The yesterday case is tested first; both cases compare the stored ISO date string
            // with LocalDate.toString, and a zero count hides the notice on either day.
            val missedText = when {
                missedDate == yesterday && missedCount > 0 ->
                    "昨天有 $missedCount 次播放没放成（可能手机省电模式关了后台）。点这里查看设置"
                missedDate == today.toString() && missedCount > 0 ->
                    "今天定时播放没放成（可能手机省电模式关了后台）。已尝试重新开启定时，没成功，点这里检查"
                else -> null
            }

            // 婴幼期第 N 天及当天的重点（按天数轮换）
            val infantDay = bird?.hatchDate?.let { runCatching { GoldenPeriodCalculator.ageDays(it) + 1 }.getOrNull() }
            // The focus cycles through INFANT_ACTIONS by day: with seven entries, day 1 and day 8
            // both use index 0 and day 9 uses index 1; a failed age calculation leaves the day
            // null and the action blank.
            val infantAction = infantDay?.let { d ->
                INFANT_ACTIONS[((d - 1).coerceAtLeast(0L) % INFANT_ACTIONS.size).toInt()]
            }
            // 开始教学日期（出壳日 + 起始天数）
            val startTeachDate = bird?.let { b ->
                b.hatchDate?.let { h ->
                    runCatching {
                        // The teaching start date is the hatch date plus the species' start day,
                        // shown as month and day; a hatch date that does not parse leaves it null.
                        val sd = GoldenPeriodCalculator.startDayFor(b.species)
                        val d = LocalDate.parse(h).plusDays(sd.toLong())
                        "${d.monthValue}月${d.dayOfMonth}日"
                    }.getOrNull()
                }
            }
            // 统计（成长等级/学习数据/训练状态）
            val allWords = repo.getAllWords()
            val wp = repo.allWordPlays()
            val ci = repo.allCheckins()
            val stats = StatsCalculator.calculate(allWords, wp, ci, today)
            // Any nonzero time under a minute rounds up to 1 so brief practice still shows; longer
            // time is floored, so 150000 ms shows 2 minutes.
            val todayMinutes = if (stats.todayDurationMs >= 60_000) (stats.todayDurationMs / 60_000).toInt()
                else if (stats.todayDurationMs > 0) 1 else 0
            // 最近 3 条随手记
            val recentNotes = repo.allNotes().take(3).map { n ->
                val label = when {
                    // Notes from today and yesterday get relative labels; older ones take the
                    // month and day from the yyyy-MM-dd date with leading zeros removed, so month
                    // 03 and day 05 read as 3月5日.
                    n.date == today.toString() -> "今天"
                    n.date == today.minusDays(1).toString() -> "昨天"
                    else -> "${n.date.substring(5,7).trimStart('0')}月${n.date.substring(8,10).trimStart('0')}日"
                }
                RecentNote(
                    date = n.date, timeLabel = label,
                    text = n.title.ifBlank {
                        // A blank title falls back to the first non-blank line of the note text,
                        // cut to 16 characters, and to a fixed label when the text has no such
                        // line.
                        n.noteText.lineSequence().firstOrNull { it.isNotBlank() }?.take(16) ?: "记了一笔"
                    },
                    photoPath = repo.notePhotos(n.date).firstOrNull()
                )
            }
            // 首页文章推荐（取前 4 篇）
            articles.ensureSeeded()
            // ensureSeeded runs before all(), and only the first four articles are kept.
            val recommendArticles = articles.all().take(4).map { RecommendArticle(it.id, it.title) }
            // copy keeps the fields that refresh does not set, so networkOk from checkHealth
            // survives a refresh; the greeting uses the owner title when one is set, and otherwise
            // the bird's name or a generic parent name.
            _ui.update { current ->
                current.copy(
                    bird = bird, hasCourse = courseCount > 0, courseCount = courseCount, species = species,
                    infantDay = infantDay, infantAction = infantAction ?: "",
                    startTeachDate = startTeachDate,
                    birds = repo.allBirds(), birdId = bird?.id ?: 0L, birdName = birdName,
                    ageDays = bird?.hatchDate?.let { GoldenPeriodCalculator.ageDays(it) },
                    hatchDate = bird?.hatchDate,
                    learnDays = status.learnDays, stage = status.stage,
                    unlocked = true,
                    greeting = if (ownerTitle.isNotEmpty()) "$tod，${birdName.ifEmpty { "小鸟" }}的$ownerTitle！"
                    else "$tod，${if (birdName.isEmpty()) "鸟爸鸟妈" else "$birdName 的主人"}！",
                    greetPrefix = "$tod，",
                    dateLine = dateLine,
                    todayStatus = todayStatus,
                    nextTimeText = nextTimeText,
                    streakDays = streakDays,
                    nextLine = nextLine,
                    todayTipText = TIPS[tipIdx],
                    tipNumber = tipIdx + 1,
                    missedText = missedText,
                    ownerTitle = ownerTitle,
                    level = stats.level, levelName = stats.levelName,
                    todayMinutes = todayMinutes,
                    recordedWords = stats.recordedWords, spokenWords = stats.spokenWords,
                    trainingStatus = when (stats.trainingStatus) {
                        // Any training status other than TRAINING is shown as waiting to train.
                        StatsCalculator.TrainingStatus.TRAINING -> "训练中"
                        else -> "待训练"
                    },
                    homeDays = homeDays,
                    recentNotes = recentNotes,
                    recommendArticles = recommendArticles
                )
            }
        }
    }

    /** 手动切到下一条小贴士（与 advanceOnResume 共用 advanceTip 的轮播指针）。 */
    fun nextTip() {
        viewModelScope.launch {
            val s = settings.snapshot()
            val idx = advanceTip(s, settings)
            // Only the tip text and number change; the rest of the state stays as refresh left it.
            _ui.update { it.copy(todayTipText = TIPS[idx], tipNumber = idx + 1) }
        }
    }

    /** 与 nextTip 共用推进逻辑（advanceTip），避免轮播指针被重置。 */
    fun advanceOnResume() {
        viewModelScope.launch {
            val s = settings.snapshot()
            val idx = advanceTip(s, settings)
            _ui.update { it.copy(todayTipText = TIPS[idx], tipNumber = idx + 1) }
        }
    }

    /** 推进已持久化的小贴士指针；队列用完后重新打乱（跳过上一条）。 */
    private suspend fun advanceTip(prefs: androidx.datastore.preferences.core.Preferences, settings: SettingsStore): Int {
        // Unlike refresh, this reads queue[pos], the entry after the one shown, and stores pos +
        // 1, so each call moves one step: a queue of "4,1,7" at position 1 returns 1 and stores 2.
        val queue = prefs[TIP_QUEUE]?.split(",")?.mapNotNull { it.toIntOrNull() }.orEmpty()
        val pos = prefs[TIP_POS] ?: 0
        return if (queue.isNotEmpty() && pos < queue.size) {
            queue[pos].also { settings.setInt(TIP_POS, pos + 1) }
        } else {
            // 避开上一条，重新打乱出新队列
            val last = queue.getOrNull(pos - 1)
            // When the queue is used up or missing, the new queue drops the index just shown, so
            // the first tip of the new pass differs from the last tip of the old one.
            val fresh = TIPS.indices.filter { it != last }.shuffled().also {
                settings.setString(TIP_QUEUE, it.joinToString(","))
                settings.setInt(TIP_POS, 1)
            }
            fresh.first()
        }
    }

    /** 探测后端是否可达，结果写入 networkOk。 */
    fun checkHealth() {
        viewModelScope.launch {
            // The probe runs in viewModelScope and stores whatever Api.health returns, so
            // networkOk stays null until the first check completes.
            _ui.update { it.copy(networkOk = com.ixmetra.app.core.net.Api.health()) }
        }
    }

    /** 记录主鸟的健康状态，然后刷新。 */
    fun setHealthStatus(status: String) {
        viewModelScope.launch {
            // Without a main bird nothing is written, but the screen still refreshes.
            repo.mainBird()?.let { repo.updateBird(it.copy(healthStatus = status)) }
            refresh()
        }
    }

    /** 切换主鸟，提示后刷新。 */
    fun switchBird(id: Long) {
        viewModelScope.launch {
            // An unknown id returns silently, and choosing the bird already shown returns before
            // any write, Toast or refresh.
            val b = repo.allBirds().find { it.id == id } ?: return@launch
            if (id == _ui.value.birdId) return@launch  // 已是当前鸟
            repo.setMainBird(id)
            android.widget.Toast.makeText(context, "已切换到 ${b.name}", android.widget.Toast.LENGTH_SHORT).show()
            refresh()
        }
    }

    /** 修改出蛋日期（最晚为今天） */
    fun saveHatchDate(date: LocalDate) {
        // A future date is ignored before any coroutine starts, with no feedback to the caller;
        // today itself is accepted.
        if (date.isAfter(LocalDate.now())) return
        viewModelScope.launch {
            repo.mainBird()?.let { repo.updateBird(it.copy(hatchDate = date.toString())) }
            // The refresh recomputes age, stage, infant day and teaching start date from the new
            // hatch date.
            refresh()
        }
    }

}

/** 首页推荐文章（id 打开 article/<id>）。 */
data class RecommendArticle(val id: String, val title: String)

/** 每日小贴士。 */
internal val TIPS = listOf(
    "每天固定时间放录音，鸟更容易记住。",
    "一次只教一句，学会了再加新句子。",
    "教话时声音要清楚、语速放慢。",
    "鸟开口前常会小声嘟囔，这是在练习。",
    "喂食前教话，鸟的注意力最集中。",
    "笼子放在家人常走动的地方，鸟更愿意开口。",
    "换毛期鸟会变安静，别着急，照常放录音。",
    "鸟学会一句后要常复习，不然会忘。",
    "别在鸟面前说脏话，它学得比好话还快。",
    "每天给鸟晒晒太阳，身体好才学得好。",
)

/** 婴幼期每天的重点（按天数轮换）。 */
internal val INFANT_ACTIONS = listOf(
    "喂食时叫它的名字",
    "保暖，别让小鸟着凉",
    "少食多餐，按时喂食",
    "轻声和它说话，混个脸熟",
    "看看粪便是否正常",
    "每天称一称体重",
    "让它多听家里的声音",
)
