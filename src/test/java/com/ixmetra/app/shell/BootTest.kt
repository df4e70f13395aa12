/*
 * Launches MainActivity after a fresh install, taps through the first-launch pages and checks the
 * flags each step writes to the settings store. Settings are read and written off the main thread,
 * so every wait pairs TestSupport.idle() with a condition inside a five-second rule.waitUntil. The
 * last test calls resolveBoot directly on hand-built Preferences, with no activity.
 */
package com.ixmetra.app.shell

import android.Manifest
import android.app.Activity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.datastore.preferences.core.preferencesOf
import androidx.test.core.app.ActivityScenario
import androidx.work.WorkManager
import com.ixmetra.app.MainActivity
import com.ixmetra.app.TestSupport
import com.ixmetra.app.TestSupport.app
import com.ixmetra.app.core.data.SettingsKeys
import com.ixmetra.app.resolveBoot
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Consent, privacy documents, brand page and onboarding, as on a first launch. */
@RunWith(RobolectricTestRunner::class)
class BootTest {
    @After fun finish() = TestSupport.finish()

    /**
     * An empty rule launches nothing itself; it attaches to the activity that ActivityScenario
     * starts in launch().
     */
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun launch(): Activity {
        lateinit var a: Activity
        ActivityScenario.launch(MainActivity::class.java).onActivity { a = it }
        // The first page shows once the settings are read, off the main thread.
        rule.waitUntil(5_000) { TestSupport.idle(); rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // The empty substring matches any node with text, so this returns once any page is drawn,
        // not a particular one.
        return a
    }

    /**
     * Reads one flag from a fresh snapshot on the test thread; a key never written reads as null,
     * which disagreeFinishes relies on.
     */
    private fun setting(key: androidx.datastore.preferences.core.Preferences.Key<Boolean>) =
        runBlocking { app.container.settings.snapshot()[key] }

    /** Settings are written off the main thread: wait for the value. */
    private fun awaitSetting(key: androidx.datastore.preferences.core.Preferences.Key<Boolean>) =
        rule.waitUntil(5_000) { TestSupport.idle(); setting(key) == true }

    /**
     * hasText matches the whole text by default, so a longer label that only contains this one
     * does not end the wait.
     */
    private fun see(text: String) =
        rule.waitUntil(5_000) { TestSupport.idle(); rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Sets every given key to true in one update before launch, so the pages those flags mark as
     * done are skipped.
     */
    private fun preset(vararg keys: androidx.datastore.preferences.core.Preferences.Key<Boolean>) =
        runBlocking { app.container.settings.update { p -> keys.forEach { p[it] = true } } }

    @Test
    fun freshLaunchShowsConsentAndAgreeStoresItAndSchedules() {
        TestSupport.freshInstall()
        launch()
        rule.onNodeWithText("隐私保护提示").assertExists()
        rule.onNodeWithText("同意并继续").performClick()
        // The tap only starts the write, so the flag is polled until it reads true.
        awaitSetting(SettingsKeys.PRIVACY_ACCEPTED)
        see("开始使用")
        // The update check is enqueued at consent, not only on the next cold start.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("update_check").get().size)
    }

    @Test
    fun disagreeFinishes() {
        TestSupport.freshInstall()
        val a = launch()
        // Matched in the unmerged tree, so the node found and clicked is the text itself rather
        // than a merged ancestor.
        rule.onNodeWithText("不同意", useUnmergedTree = true).performClick()
        rule.onNodeWithText("需要您同意《隐私政策》才能使用本 App").assertExists()
        // Moving the test clock 1.5 seconds ahead lets the delayed finish after the notice run
        // without real waiting; consent must stay unwritten.
        rule.mainClock.advanceTimeBy(1_500)
        rule.waitForIdle()
        assertTrue(a.isFinishing)
        assertEquals(null, setting(SettingsKeys.PRIVACY_ACCEPTED))
    }

    @Test
    fun privacyDocumentsOpen() {
        TestSupport.freshInstall()
        launch()
        rule.onNodeWithText("《隐私政策》", useUnmergedTree = true).performClick()
        rule.onNodeWithText("第一条 总则").assertExists()
        // The link to the second document is scrolled into view before the click, since it may lie
        // below the visible part of the page.
        rule.onNodeWithText("《用户协议》 →").performScrollTo().performClick()
        rule.onNodeWithText("第一条 服务内容").assertExists()
    }

    @Test
    fun brandButtonStoresBrandSeen() {
        TestSupport.freshInstall()
        preset(SettingsKeys.PRIVACY_ACCEPTED)
        launch()
        rule.onNodeWithText("开始使用").performClick()
        awaitSetting(SettingsKeys.BRAND_SEEN)
        see("先给鸟宝建个档案")
    }

    @Test
    fun onboardingStoresMainBirdFirstRecordingAndDone() {
        TestSupport.freshInstall()
        preset(SettingsKeys.PRIVACY_ACCEPTED, SettingsKeys.BRAND_SEEN)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        launch()
        rule.onNode(hasSetTextAction()).performTextInput("豆豆")
        rule.onNodeWithText("鹩哥").performClick()
        rule.onNodeWithText("下一步").performClick()
        see("录下第一句")
        val repo = app.container.wordRepository
        // The !! fails the test if no main bird was saved by the time the next page showed.
        val bird = runBlocking { repo.mainBird() }!!
        assertEquals("豆豆" to "鹩哥", bird.name to bird.species)
        // Robolectric's MediaRecorder writes nothing: supply the file a device would have written.
        val word = runBlocking { repo.getTargetWord() }
        repo.recordingFile(word.id).writeBytes(ByteArray(4000) { 1 })
        rule.onNodeWithText("开始录音").performClick()
        rule.onNodeWithText("停止录音").performClick()
        rule.onNodeWithText("完成").performClick()
        awaitSetting(SettingsKeys.ONBOARDING_DONE)
        // first throws if the target word is missing from the list; after completing, its record
        // path must be set.
        assertTrue(runBlocking { repo.getAllWords() }.first { it.id == word.id }.recordPath != null)
    }

    @Test
    fun resolveBootRules() = runBlocking {
        assertEquals("brand", resolveBoot(preferencesOf()))
        assertEquals("onboarding", resolveBoot(preferencesOf(SettingsKeys.BRAND_SEEN to true)))
        // Onboarding done wins even when the brand flag is missing.
        assertEquals("main", resolveBoot(preferencesOf(SettingsKeys.ONBOARDING_DONE to true)))
    }
}
