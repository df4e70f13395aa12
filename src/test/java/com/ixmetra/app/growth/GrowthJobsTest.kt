/*
 * Drives the growth tab through a real MainActivity, launched with ActivityScenario after the
 * database is seeded. The compose rule is empty and only finds the activity's content. Taps go
 * through text and tap, which wait for an enabled node with the given text. Outcomes are checked
 * in the DAOs with awaitDb, in the toast shadow, or in the intents the activity starts. Together
 * the tests cover the hub sub-tabs, day notes with their choices, birds and photos, achievements,
 * and rendering, saving and sharing posters.
 */
package com.ixmetra.app.growth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.ixmetra.app.AppContainer
import com.ixmetra.app.MainActivity
import com.ixmetra.app.TestSupport
import com.ixmetra.app.core.data.Bird
import com.ixmetra.app.core.data.Checkin
import com.ixmetra.app.core.data.SettingsKeys
import com.ixmetra.app.core.data.Word
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The growth area's jobs, driven through MainActivity as a returning user. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class GrowthJobsTest {
    @After fun finish() = TestSupport.finish()

    @get:Rule
    val rule = createEmptyComposeRule()
    private lateinit var activity: MainActivity
    private val c get() = TestSupport.app.container
    /**
     * This is an ISO yyyy-MM-dd string, the same form the repository takes as a date key.
     */
    private val today = LocalDate.now().toString()

    /**
     * Seeding finishes before the launch, so MainActivity reads the prepared data on its first
     * start. setup runs after the seed words exist and adds to them.
     */
    private fun launch(setup: suspend AppContainer.() -> Unit) {
        TestSupport.returningUser {
            wordRepository.ensureSeeded()
            setup()
        }
        // onActivity keeps the activity for back presses and for reading its started intents
        // through the shadow.
        ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    }

    private fun text(t: String): SemanticsNodeInteraction {
        // Requiring isEnabled skips disabled copies of a label, and onFirst picks the first node
        // when several match.
        val m = hasText(t) and isEnabled()
        rule.waitUntil(10_000) { TestSupport.idle(); rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodes(m).onFirst()
    }
    private fun tap(vararg path: String) = path.forEach { text(it).performClick() }
    /**
     * Runs a suspend block against the container on the test thread and blocks until it returns.
     */
    private fun <T> db(block: suspend AppContainer.() -> T): T = runBlocking { c.block() }
    /**
     * Polls a database condition for up to 10 s, letting pending work run first through
     * TestSupport.idle.
     */
    private fun awaitDb(check: suspend AppContainer.() -> Boolean) = rule.waitUntil(10_000) { TestSupport.idle(); db(check) }
    private fun spoken() = db { database.wordDao().getAll().first { it.id == "t1" }.spoken }
    /**
     * Reads the poster count from the settings snapshot, giving 0 when the key was never written.
     */
    private suspend fun AppContainer.posterCount() = settings.snapshot()[SettingsKeys.POSTER_COUNT] ?: 0

    @Test
    fun growthHubTabsShowLedgerDiaryReviewAndProgress() {
        launch {
            // Seeds the recorded word t1 for the progress buttons. It also adds today's check-in
            // with fourth field "void", which the ledger must show as exactly one node with the
            // content description checked below.
            database.wordDao().upsertAll(listOf(Word("t1", "你好呀", 1, 9, recordPath = "/t1.m4a")))
            database.checkinDao().insert(Checkin(today, "learned", 0L, "void"))
        }
        tap("成长")
        text("写今天的日记")
        tap("账本")
        text("训练总览")
        rule.waitUntil(10_000) { TestSupport.idle(); rule.onAllNodesWithContentDescription("无效静音").fetchSemanticsNodes().size == 1 }
        tap("回顾")
        text("本周时长"); text("成就图鉴"); text("记录里程碑")
        // Picking a milestone preset records it under today's date.
        tap("记录里程碑", "养鸟满月")
        awaitDb { wordRepository.allMilestones().any { it.title == "养鸟满月" && it.date == today } }
        tap("进度")
        text("免费版最多录 5 句")
        // The three taps set spoken on t1, clear it and set it again, and the database is checked
        // after each one.
        tap("开口了"); awaitDb { spoken() }
        tap("撤销"); awaitDb { !spoken() }
        tap("补回"); awaitDb { spoken() }
    }

    @Test
    fun dayNoteSavesUnderTheChosenBirdAndReopens() {
        // Two birds are seeded so the form offers a choice of bird; 二宝 is not the main one.
        launch {
            wordRepository.insertBird(Bird(name = "大宝", species = "八哥", isMain = true, createdAt = today))
            wordRepository.insertBird(Bird(name = "二宝", species = "鹩哥", createdAt = today))
        }
        tap("成长", "写今天的日记", "保存并分享")
        // An empty note is refused and nothing is shared.
        assertEquals("写点什么再保存吧", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(TestSupport.app).nextStartedActivity)
        rule.onNode(hasSetTextAction()).performTextInput("今天学会了你好")
        // Two moods and two weathers are tapped, and the stored note holds the second of each, so
        // the last choice in a group wins. The bird chip saves the note under 二宝 rather than the
        // main bird.
        tap("心情极佳", "胃口大开", "晴", "多云", "二宝", "吹口哨训练", "保存日记")
        val erbao = db { wordRepository.allBirds().first { it.name == "二宝" }.id }
        awaitDb { database.checkinNoteDao().getByDate(today, erbao)?.noteText == "今天学会了你好" }
        val note = db { database.checkinNoteDao().getByDate(today, erbao)!! }
        assertEquals("胃口大开", note.mood)
        assertEquals("多云", note.weather)
        // Tags are stored as a JSON array string.
        assertEquals("[\"吹口哨训练\"]", note.tags)
        // Going back and reopening the diary must reload the saved text and weather for today.
        activity.onBackPressedDispatcher.onBackPressed()
        tap("写今天的日记")
        text("今天学会了你好"); text("多云")
    }

    @Test
    fun dayNotePhotoFromCameraThenDeleted() {
        launch { wordRepository.insertBird(Bird(name = "大宝", species = "八哥", isMain = true, createdAt = today)) }
        tap("成长", "写今天的日记", "拍照")
        // The camera request carries an output Uri. The test writes a file with the matching name
        // in filesDir/checkin_photos, then returns RESULT_OK.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.action)
        val uri = request.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        val photo = File(File(TestSupport.app.filesDir, "checkin_photos"), uri.lastPathSegment!!)
        photo.writeBytes(byteArrayOf(1, 2, 3))
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        // The stored path is the absolute path of that file.
        awaitDb { wordRepository.notePhotos(today) == listOf(photo.absolutePath) }
        rule.waitUntil(10_000) { TestSupport.idle(); rule.onAllNodesWithContentDescription("删除照片").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("删除照片").performClick()
        // Confirming the dialog removes the path from the note and deletes the file from disk.
        tap("删除")
        awaitDb { wordRepository.notePhotos(today).isEmpty() }
        assertEquals(false, photo.exists())
    }

    @Test
    fun posterIsRenderedSavedAndShared() {
        launch {
            wordRepository.insertBird(Bird(name = "大宝", species = "八哥", isMain = true, createdAt = today))
            wordRepository.completeCheckin(today)
        }
        // Saving must raise POSTER_COUNT in settings to 1, and sharing starts a chooser whose
        // wrapped send intent carries a PNG.
        tap("成长", "回顾", "生成成长海报")
        rule.waitUntil(10_000) { TestSupport.idle(); rule.onAllNodesWithContentDescription("成长海报").fetchSemanticsNodes().isNotEmpty() }
        tap("保存到相册")
        awaitDb { posterCount() == 1 }
        tap("分享")
        // The chooser is started for a result, so it is read from nextStartedActivityForResult,
        // and the send intent sits in EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", send.type)
    }

    @Test
    fun achievementsGroupedAndDetailOpens() {
        // A single recorded word is meant to unlock the achievement opened below.
        launch { database.wordDao().upsertAll(listOf(Word("t1", "你好呀", 1, 9, recordPath = "/t1.m4a"))) }
        tap("成长", "回顾", "成就图鉴")
        text("词汇大王")
        tap("初次发声")
        text("达成条件：学会 1 个词"); text("已解锁")
        // Back returns to the growth sub-tab that was shown.
        activity.onBackPressedDispatcher.onBackPressed()
        rule.waitUntil(10_000) { TestSupport.idle(); rule.onAllNodes(hasText("达成条件：学会 1 个词")).fetchSemanticsNodes().isEmpty() }
        // A second back press leaves the achievement list for the review sub-tab, recognised by
        // its weekly-duration text.
        activity.onBackPressedDispatcher.onBackPressed()
        text("本周时长")
    }

    @Test
    fun firstSpokenCardIsRenderedAndSaved() {
        launch {
            // The card needs a word already marked spoken, with a spokenAt date.
            database.wordDao().upsertAll(listOf(Word("t1", "你好呀", 1, 9, recordPath = "/t1.m4a", spoken = true, spokenAt = today)))
        }
        tap("成长", "回顾", "成就图鉴", "首句纪念卡")
        rule.waitUntil(10_000) { TestSupport.idle(); rule.onAllNodesWithContentDescription("首句纪念卡").fetchSemanticsNodes().isNotEmpty() }
        tap("保存到相册")
        awaitDb { posterCount() == 1 }
    }
}
