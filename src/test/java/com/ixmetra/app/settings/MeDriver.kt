package com.ixmetra.app.settings

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.activity.compose.setContent
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.ixmetra.app.ui.PrivacyRoute
import com.ixmetra.app.ui.MainScreenLoginRoute
import com.ixmetra.app.AppContainer
import com.ixmetra.app.MainActivity
import com.ixmetra.app.TestSupport
import com.ixmetra.app.core.data.Bird
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Drives the app as a returning user: launch MainActivity, open the Me tab, tap, read what is stored. */
internal class MeDriver(private val rule: ComposeTestRule) {
    val app get() = TestSupport.app
    val repo get() = app.container.wordRepository
    lateinit var scenario: ActivityScenario<MainActivity>

    fun start(setup: suspend AppContainer.() -> Unit = {}) {
        TestSupport.returningUser(setup)
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The stub offers a newer version at launch: put the prompt away as a user would.
        click("以后再说"); gone("发现新版本")
        click("我的")
        waitText("鸟友号", substring = true)
    }

    /** Waits for a node, scrolling the screen's scrollable containers to it (rows may sit below the fold). */
    fun find(m: SemanticsMatcher, index: Int = 0): SemanticsNodeInteraction {
        until {
            rule.onAllNodes(m).fetchSemanticsNodes().size > index || run {
                val scrollables = rule.onAllNodes(hasScrollAction())
                scrollables.fetchSemanticsNodes().indices.forEach { i -> runCatching { scrollables[i].performScrollToNode(m) } }
                false
            }
        }
        return rule.onAllNodes(m)[index].also { runCatching { it.performScrollTo() } }
    }

    fun waitText(text: String, substring: Boolean = false) { find(hasText(text, substring)) }

    fun gone(text: String) = until { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /** Taps through the node's click action (small Robolectric screens leave some targets outside the window). */
    private fun tap(n: SemanticsNodeInteraction) { n.performSemanticsAction(SemanticsActions.OnClick); rule.waitForIdle() }

    fun click(text: String, index: Int = 0, substring: Boolean = false) = tap(find(hasText(text, substring), index))

    fun clickDesc(desc: String, index: Int = 0) = tap(find(hasContentDescription(desc), index))

    /** In the hatch-date picker: the 1st of the shown (current) month, then 确定. */
    fun pickFirstOfMonth() {
        click("${java.time.LocalDate.now().month.getDisplayName(java.time.format.TextStyle.FULL, java.util.Locale.US)} 1, ${java.time.LocalDate.now().year}", substring = true)
        click("确定")
    }

    fun field(index: Int = 0) = rule.onAllNodes(hasSetTextAction())[index]

    /** Waits for [cond]; each turn runs the main thread's queue, where DataStore runs a view model's write. */
    fun until(cond: () -> Boolean) = rule.waitUntil(15_000) { TestSupport.idle(); cond() }

    /** The system back, as the activity's dispatcher receives it. */
    fun back() { scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; rule.waitForIdle() }

    fun toastShown(text: String) = until { ShadowToast.shownToastCount() > 0 && ShadowToast.showedToast(text) }


    /** Routes no screen links to (login, privacy): their NavHost destinations, shown in MainActivity. */
    fun openRoutes(start: String) {
        scenario.onActivity {
            it.setContent {
                val nav = rememberNavController()
                NavHost(nav, start) {
                    composable("login") { MainScreenLoginRoute(nav)(this, it) }
                    composable("privacy") { PrivacyRoute(nav)(this, it) }
                }
            }
        }
        rule.waitForIdle()
    }

    /** Closes the activity, so no settings write is left queued on the main thread for the next test. */
    fun close() {
        if (::scenario.isInitialized) scenario.close()
        rule.waitForIdle()
        TestSupport.finish()
    }

    fun settings() = runBlocking { app.container.settings.snapshot() }
    fun birds(): List<Bird> = runBlocking { repo.allBirds() }

    /** The activity the app last started (a picker, the camera, a browser). */
    fun startedIntent(): Intent? {
        var intent: Intent? = null
        scenario.onActivity { intent = shadowOf(it).peekNextStartedActivityForResult()?.intent ?: shadowOf(it).peekNextStartedActivity() }
        return intent
    }

    /** Answers the last started activity-for-result with OK and [data] as a picker/camera would. */
    fun answer(data: Uri?) {
        scenario.onActivity {
            val started = shadowOf(it).nextStartedActivityForResult
            shadowOf(it).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(data))
        }
        rule.waitForIdle()
    }

    fun bird(name: String, main: Boolean = false) =
        Bird(name = name, species = "八哥", isMain = main, createdAt = "2026-01-01")
}
