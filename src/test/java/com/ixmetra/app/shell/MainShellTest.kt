package com.ixmetra.app.shell

import android.content.Intent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.ixmetra.app.MainActivity
import com.ixmetra.app.TestSupport
import com.ixmetra.app.TestSupport.app
import com.ixmetra.app.core.data.SettingsKeys
import com.ixmetra.app.settings.MeDriver
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A returning user: the main shell, its launch tasks, "now playing" by intent, font scale. */
@RunWith(RobolectricTestRunner::class)
class MainShellTest {
    @After fun finish() = TestSupport.finish()

    @get:Rule
    val rule = createEmptyComposeRule()

    private val nowPlaying = Intent().setClassName("com.ixmetra.app", MainActivity::class.java.name)
        .putExtra(MainActivity.EXTRA_OPEN_NOW_PLAYING, true)

    private val tab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    private fun see(text: String) =
        rule.waitUntil(5_000) { TestSupport.idle(); rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    private fun gone(text: String) =
        rule.waitUntil(5_000) { TestSupport.idle(); rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }

    @Test
    fun returningUserLandsOnFiveTabsAndLaunchTasksRun() {
        TestSupport.returningUser { settings.setString(SettingsKeys.UNLOCK_TOKEN, "stored-token") }
        ActivityScenario.launch(MainActivity::class.java).use { launchTasks() }
    }

    private fun launchTasks() {
        rule.waitUntil(5_000) { TestSupport.idle(); rule.onAllNodes(tab).fetchSemanticsNodes().size == 5 }
        listOf("主页", "录音", "成长", "百科", "我的").forEach { see(it) }
        // The stub refuses the unlock check, so the stored token is dropped; its words join the library.
        rule.waitUntil(10_000) { TestSupport.idle()
            runBlocking {
                app.container.settings.snapshot()[SettingsKeys.UNLOCK_TOKEN] == null &&
                    app.container.wordRepository.getAllWords().any { it.id == "r_morning" }
            }
        }
    }

    @Test
    fun nowPlayingIntentOpensAtLaunchAndTwiceThroughOnNewIntent() {
        TestSupport.returningUser()
        // Closed at the end, so no settings write of the shell outlives the test.
        ActivityScenario.launch<MainActivity>(nowPlaying).use { scenario ->
            see("正在教小绿说话")
            repeat(2) {
                scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                gone("正在教小绿说话")
                scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, nowPlaying) }
                see("正在教小绿说话")
            }
            // Left by Back, then recreated (a rotation): now playing is not pushed again.
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            gone("正在教小绿说话")
            scenario.recreate()
            rule.waitUntil(5_000) { TestSupport.idle(); rule.onAllNodes(tab).fetchSemanticsNodes().size == 5 }
            rule.waitForIdle()
            assertEquals(0, rule.onAllNodes(hasText("正在教小绿说话")).fetchSemanticsNodes().size)
        }
    }

    @Test
    fun aTabTappedAfterNowPlayingShowsItsOwnPage() {
        val me = MeDriver(rule).apply { start() } // on the Me tab, the stub's update prompt put away
        me.scenario.use { scenario ->
            scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, nowPlaying) }
            see("正在教小绿说话")
            // Now playing is in no tab's stack: the tab shows its page, at once and when tapped again.
            listOf("我的", "主页", "我的").forEach { rule.onNode(hasText(it) and tab).performClick() }
            me.waitText("鸟友号", substring = true); gone("正在教小绿说话")
        }
    }

    @Test
    fun fontScaleScalesText() {
        TestSupport.returningUser { settings.setString(SettingsKeys.FONT_SCALE, "xlarge") }
        ActivityScenario.launch(MainActivity::class.java).use {
            see("我的")
            // The page is shown once the settings are read; the scale follows from their flow.
            rule.waitUntil(5_000) { TestSupport.idle(); fontScaleOf("我的") > 1.3f }
            assertEquals(1.4f, fontScaleOf("我的"), 0.01f)
            // Written off the main thread, as the settings screen does through its own scope.
            thread { runBlocking { app.container.settings.setString(SettingsKeys.FONT_SCALE, "large") } }
            rule.waitUntil(5_000) { TestSupport.idle(); fontScaleOf("我的") < 1.3f }
            assertEquals(1.2f, fontScaleOf("我的"), 0.01f)
        }
    }

    private fun fontScaleOf(text: String): Float {
        val node = rule.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes()
            .first { SemanticsActions.GetTextLayoutResult in it.config }
        val results = mutableListOf<TextLayoutResult>()
        node.config[SemanticsActions.GetTextLayoutResult].action!!.invoke(results)
        return results.first().layoutInput.density.fontScale
    }
}
