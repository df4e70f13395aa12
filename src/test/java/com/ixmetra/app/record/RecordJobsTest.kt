/*
 * Exercises the sentence area through MainActivity under Robolectric, with FakeMic shadowing
 * MediaRecorder. launch writes an old take for each listed word, saves it, grants RECORD_AUDIO and
 * starts the activity. Tests then find nodes by text or content description, tap them, and check
 * toasts, recording files and word rows. Every lookup goes through await, which runs
 * TestSupport.idle on each poll of a ten-second wait. mic resets FakeMic's shared fields before
 * each test, so a size or amplitude set by one test does not carry into the next.
 */
package com.ixmetra.app.record

import android.Manifest
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.test.core.app.ActivityScenario
import com.ixmetra.app.AppContainer
import com.ixmetra.app.MainActivity
import com.ixmetra.app.TestSupport
import com.ixmetra.app.core.data.Bird
import com.ixmetra.app.core.data.SettingsKeys
import com.ixmetra.app.core.data.Word
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The sentence area's jobs, driven through MainActivity as a returning user. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp", shadows = [FakeMic::class])
class RecordJobsTest {
    @After fun finish() = TestSupport.finish()

    @get:Rule
    val rule = createEmptyComposeRule()
    private val c get() = TestSupport.app.container
    private val today = LocalDate.now().toString()

    /**
     * Defaults: loud enough to count as sound and 4000 bytes, which the tests treat as a good
     * take.
     */
    @Before fun mic() { FakeMic.amplitude = 5000; FakeMic.bytes = 4000; FakeMic.busy = false }

    /** Starts the app with [recorded] words holding a take, then [setup]. */
    private fun launch(vararg recorded: String, setup: suspend AppContainer.() -> Unit = {}) {
        TestSupport.returningUser {
            wordRepository.ensureSeeded()
            for (id in recorded) {
                // Each listed id gets a file holding "old take", saved with a 2000 ms duration; an
                // id missing from the seeded words makes first throw.
                wordRepository.recordingFile(id).writeText("old take")
                wordRepository.saveRecording(wordRepository.getAllWords().first { it.id == id }, 2000)
            }
            // Runs after seeding, so setup may refer to seeded ids such as w35 and w47.
            setup()
        }
        // Granted before launch so recording starts without a prompt; the guide test denies it
        // again afterwards.
        shadowOf(TestSupport.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        ActivityScenario.launch(MainActivity::class.java)
    }

    private fun node(m: SemanticsMatcher): SemanticsNodeInteraction {
        await { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodes(m).onFirst()
    }
    private fun text(t: String) = node(hasText(t))
    private fun gone(t: String) = await { rule.onAllNodes(hasText(t)).fetchSemanticsNodes().isEmpty() }
    private fun tap(vararg t: String) = t.forEach { text(it).performClick() }
    private fun icon(d: String) = node(hasContentDescription(d)).performClick()
    /**
     * The item is matched only inside the popup, since the same text, e.g. 收藏, also appears as a
     * filter on the page.
     */
    private fun menu(item: String) { icon("句子菜单"); node(hasText(item) and hasAnyAncestor(isPopup())).performClick() }
    /**
     * Only the latest toast is compared, so a later toast hides an earlier one.
     */
    private fun toast(t: String) = await { ShadowToast.getTextOfLatestToast() == t }
    private fun <T> db(block: suspend AppContainer.() -> T): T = runBlocking { c.block() }
    private fun w01(): Word = db { wordRepository.getAllWords().first { it.id == "w01" } }
    private fun await(check: () -> Boolean) = rule.waitUntil(10_000) { TestSupport.idle(); check() }
    private fun record() {
        text("录音中...")
        Thread.sleep(300) // the microphone is heard for a few samples
        icon("停止录音")
        text("回放录音")
    }

    @Test
    fun libraryFiltersPlaysFavouritesRefreshesRerecordsDeletesAndAdds() {
        launch("w01")
        tap("录音", "我的录音")
        // Only w01 holds a take, so the 我的录音 filter shows 你好 and not w35's 恭喜发财.
        text("你好"); gone("恭喜发财")
        icon("播放"); toast("正在播放，听听清楚不")
        menu("收藏"); await { w01().favorite }
        // A downward swipe on the list triggers the refresh.
        node(hasScrollToIndexAction()).performTouchInput { swipeDown() }; toast("词库已是最新")
        menu("重新录音")
        text("目标句：你好"); record()
        icon("保存"); toast("已替换")
        // The new take is FakeMic's 4000 bytes, replacing the eight-byte "old take".
        assertEquals(4000L, c.wordRepository.recordingFile("w01").length())
        // Deleting clears the word's path and removes its file.
        menu("删除录音"); await { w01().recordPath == null && !c.wordRepository.recordingFile("w01").exists() }
        tap("我的录音"); text("这里还没有句子")
        icon("添加句子"); text("录音引导") // nothing recorded: the add button leads to recording
    }

    @Test
    fun filtersAndTheLearnedEntryFromHome() {
        launch("w01") {
            wordRepository.insertBird(Bird(name = "大宝", species = "八哥", isMain = true, createdAt = today))
            wordRepository.toggleWordFavorite("w35", true)
            wordRepository.markSpoken("w47")
        }
        tap("会说") // record_lib?learned=true
        // w47 was marked spoken, so the learned filter shows it but not w01, which has a take but
        // is not spoken.
        text("老板大气"); gone("你好")
        tap("收藏"); text("恭喜发财"); gone("老板大气")
        tap("预设句子"); text("欢迎光临"); gone("你好")
        tap("全部句子"); text("你好"); text("老板大气")
    }

    @Test
    fun guideThenTaskRecordsPreviewsAndSavesANewSentence() {
        launch()
        // Denied after launch so the task screen has to ask for the microphone.
        shadowOf(TestSupport.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        tap("录音"); icon("添加句子")
        tap("开始录音") // the guide's button
        node(hasSetTextAction()).performTextInput("小八真聪明")
        icon("开始录音") // no microphone yet: the user is asked and grants it
        shadowOf(TestSupport.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Under the rejection size; after the failed take the sentence stays on the task screen.
        FakeMic.bytes = 100 // a take too short is refused; the retry records the same sentence
        icon("开始录音"); text("录音中..."); icon("停止录音"); toast("没听到声音，再试一次")
        FakeMic.bytes = 4000
        icon("开始录音"); record()
        icon("试听"); toast("正在播放，听听清楚不")
        // Only the end of the toast is matched.
        icon("保存"); await { ShadowToast.getTextOfLatestToast().endsWith("句「小八真聪明」保存好了！") }
        // single fails if the sentence is saved twice or not at all.
        val saved = db { wordRepository.getAllWords().single { it.text == "小八真聪明" } }
        assertEquals(4000L, c.wordRepository.recordingFile(saved.id).length())
        text("小八真聪明") // back in the library
    }

    @Test
    fun wordDetailShowsStatsPlaysMarksAndRecordsBirdResponses() {
        launch("w01")
        tap("录音", "你好")
        // The stats come from the take saved in launch.
        text("学习天数：1 天"); text("播放次数：1 次"); text("最近播放：$today"); text("连续天数：1 天")
        tap("播放录音"); text("停止")
        tap("疑似开口"); await { w01().markMimicking }
        tap("标记学会"); await { w01().spoken }
        tap("收藏"); await { w01().favorite }
        tap("录鸟声"); text("停止录鸟声")
        // Lets the microphone be sampled before stopping.
        Thread.sleep(300)
        tap("停止录鸟声")
        // A saved response shows as one row for w01.
        await { db { wordRepository.birdResponses("w01") }.size == 1 }
        // Responses are listed under their date; tapping one plays it.
        tap(today); text("播放中")
        tap("重录"); text("要录的句子：你好")
    }

    @Test
    fun emptyCourseLeadsToTheEmptyStateAndTheGuide() {
        // A main bird with nothing recorded gives an empty course, whose 去录音 leads to the guide.
        launch { wordRepository.insertBird(Bird(name = "大宝", species = "八哥", isMain = true, createdAt = today)) }
        tap("排课程", "开始")
        tap("去录音"); text("录音引导")
    }

    @Test
    fun courseSelectsAndStartSavesThePlan() {
        // A bird of 20 days: both takes have joined the course (a word joins every 10 days).
        launch("w01", "w35") { wordRepository.insertBird(Bird(name = "大宝", species = "八哥", isMain = true, createdAt = LocalDate.now().minusDays(20).toString())) }
        tap("录音"); text("你好"); icon("添加句子") // something recorded: the add button leads to the course
        // Both recorded words start selected.
        text("已选 2 项")
        // With every item selected, 全选 clears them all.
        tap("全选"); text("已选 0 项")
        tap("开始"); toast("请至少选择一个句子加入教学计划")
        tap("恭喜发财"); text("已选 1 项")
        tap("开始"); toast("今日计划已保存，到点自动播放")
        // The plan stores ids; with one selected it is the bare id w35.
        assertEquals("w35", db { settings.snapshot()[SettingsKeys.COURSE_PLAN_IDS] })
    }
}
