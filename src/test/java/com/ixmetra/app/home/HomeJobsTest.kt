/*
 * Drives the home tab through a launched MainActivity under Robolectric. Each test seeds the
 * container as a returning user, launches the activity, then finds nodes by text and taps them. It
 * checks the page that opens, the latest toast or the stored bird. text polls TestSupport.idle
 * inside a ten-second wait until a node matches, so every lookup also waits for data loaded off
 * the main thread. leads bundles tap, expect, back and a wait for the home page to return. launch
 * must come before any lookup or back(), since activity is only set in its onActivity callback.
 */
package com.ixmetra.app.home

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.ixmetra.app.AppContainer
import com.ixmetra.app.MainActivity
import com.ixmetra.app.TestSupport
import com.ixmetra.app.core.data.Bird
import com.ixmetra.app.core.data.SettingsKeys
import com.ixmetra.app.core.data.Word
import com.ixmetra.app.ui.TIPS
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The home tab's jobs, driven through MainActivity as a returning user. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class HomeJobsTest {
    @After fun finish() = TestSupport.finish()

    /**
     * An empty compose rule hosts no content of its own; it reads the Compose tree of whatever
     * activity ActivityScenario launches.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var activity: MainActivity
    /**
     * A getter, so each use reads the container of the current TestSupport.app instead of one
     * captured at construction.
     */
    private val c get() = TestSupport.app.container
    /**
     * Taken once per test; every seeded date and every expected day count is measured from this
     * value.
     */
    private val today = LocalDate.now()

    /**
     * Seeds through TestSupport.returningUser with setup run on the container, then launches and
     * keeps the activity for back().
     */
    private fun launch(setup: suspend AppContainer.() -> Unit = {}) {
        TestSupport.returningUser(setup)
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    /** A main bird 小黑 (60 days out of the shell, with us for 10 days), a second bird, four notes, one recording. */
    private fun launchWithBird() = launch {
        wordRepository.ensureSeeded()
        // One word with a recording path, added after seeding so the built-in words already exist.
        database.wordDao().upsertAll(listOf(Word("my1", "你好呀", 1, 99, recordPath = "/my1.m4a")))
        // Created 9 days back, so the header line reads 学鸟第 10 天: the count includes the day of
        // creation (9 + 1).
        wordRepository.insertBird(Bird(name = "小黑", species = "八哥", hatchDate = today.minusDays(60).toString(),
            isMain = true, createdAt = today.minusDays(9).toString()))
        // A second, non-main bird with no hatch date, used by the switching test.
        wordRepository.insertBird(Bird(name = "阿花", species = "鹩哥", createdAt = today.toString()))
        // Notes 0, 1, 3 and 20 days old, each text holding its offset, e.g. 3 gives 第3天的记录.
        listOf(0L, 1L, 3L, 20L).forEach { wordRepository.saveNote(today.minusDays(it).toString(), null, "第${it}天的记录") }
        settings.update {
            // Yesterday with a count of 2 produces the home line 昨天有 2 次播放没放成.
            it[SettingsKeys.MISSED_DATE] = today.minusDays(1).toString()
            it[SettingsKeys.MISSED_COUNT] = 2
        }
    }

    private fun text(t: String, sub: Boolean = false): SemanticsNodeInteraction {
        val m = hasText(t, substring = sub)
        // Fails the test after ten seconds with no match; with sub the text only has to be
        // contained.
        rule.waitUntil(10_000) { TestSupport.idle(); rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodes(m).onFirst()
    }
    private fun tap(t: String, sub: Boolean = false) = text(t, sub).performClick()
    /**
     * Goes through the activity's dispatcher, the same path the system back button takes.
     */
    private fun back() = activity.onBackPressedDispatcher.onBackPressed()
    /**
     * runBlocking lets suspend repository calls be checked inline from the test thread.
     */
    private fun <T> db(block: suspend AppContainer.() -> T): T = runBlocking { c.block() }

    /** Taps [from] on the home page, expects [shows] on the page it opens, then goes back home. */
    private fun leads(from: String, shows: String, sub: Boolean = false) {
        tap(from, sub)
        text(shows, sub)
        back()
        // The tip card header marks the home page; waiting for it keeps the next tap off the page
        // just left.
        text("小贴士 #", sub = true)
    }

    @Test
    fun withoutABirdTheStepsLeadToCreateRecordGuideAndLedger() {
        launch()
        text("还没有鸟的档案")
        tap("给鸟建档"); text("新成员报到"); back()
        tap("录第一句话"); text("录音引导"); back()
        // No back here, as the test ends on the ledger page.
        tap("打开成长账本"); text("训练总览")
    }

    @Test
    fun withAMainBirdTheHomeShowsItsBlocks() {
        launchWithBird()
        text("小黑 的主人！", sub = true)
        text("星期", sub = true); text(" · 学鸟第 10 天", sub = true)
        text("还没学"); text("下次播放"); text("0 天"); text("今日时长")
        text("今日课程 · 1 句"); text("训练提醒"); text("快捷工具"); text("写日记")
        text("今天"); text("昨天"); text("第3天的记录")
        // The earlier lookups already waited for the note list, so an empty match here means the
        // 20-day-old note is left out.
        rule.waitUntil(10_000) { TestSupport.idle(); rule.onAllNodes(hasText("第20天的记录")).fetchSemanticsNodes().isEmpty() }
        val articles = db { articleRepository.all().take(4) }
        articles.forEach { text(it.title) }
        text("在线")
        // next tip: the shown tip is the one the stored pointer last handed out
        tap("换一条")
        rule.waitUntil(10_000) { TestSupport.idle()
            val s = db { settings.snapshot() }
            // TIP_QUEUE holds comma-separated TIPS indexes and TIP_POS a 1-based pointer, so queue
            // "3,0,2" with pointer 2 shows TIPS[0]; the !! fails the wait while either key is
            // unset.
            val q = s[SettingsKeys.TIP_QUEUE]!!.split(",").map { it.toInt() }
            rule.onAllNodes(hasText(TIPS[q[s[SettingsKeys.TIP_POS]!! - 1]])).fetchSemanticsNodes().isNotEmpty()
        }
        leads("昨天有 2 次播放没放成", "提醒设置", sub = true)
        leads("第1天的记录", "编辑")
        leads(articles[0].title, "评论 (", sub = true)
    }

    @Test
    fun theHeaderSwitchesBirdAndSetsHealthAndHatchDate() {
        launchWithBird()
        tap("切换 ▾"); tap("阿花")
        text("阿花 的主人！", sub = true)
        assertEquals("已切换到 阿花", ShadowToast.getTextOfLatestToast())
        assertEquals("阿花", db { wordRepository.mainBird()!!.name })
        tap("健康：状态好"); tap("换羽期")
        text("健康：换羽期")
        assertEquals("换羽期", db { wordRepository.mainBird()!!.healthStatus })
        tap("出壳日期未填")
        // The first day of the current month is always a valid pick in the date picker.
        val first = today.withDayOfMonth(1)
        // The picker's day is found by its US-format label, matched as a substring.
        tap(first.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)), sub = true)
        tap("确定")
        // The header shows the ISO form from LocalDate.toString after 出壳.
        text("出壳 $first", sub = true)
        assertEquals(first.toString(), db { wordRepository.mainBird()!!.hatchDate })
    }

    @Test
    fun everyHomeLinkLeadsWhereItSays() {
        launchWithBird()
        leads("今日课程", "全选")
        leads("训练提醒", "提醒设置")
        leads("快捷工具", "开始训练句子")
        leads("写日记", "保存日记")
        leads("连续打卡", "训练总览")
        leads("今日时长", "本周时长")
        leads("已录", "点击句子进入句子详情", sub = true)
        leads("会说", "点击句子进入句子详情", sub = true)
        leads("全部", "写今天的日记")
        leads("更多", "搜索干货...")
        leads("小黑", "出壳日期")
        // 管理鸟群 sits inside the switch menu, so the menu is opened first.
        tap("切换 ▾"); leads("管理鸟群", "我的鸟群")
        leads("下次自动播放：", "全选", sub = true)
    }
}
