/*
 * Exercises the update flow against StubServer, both through MainActivity's pages and by calling
 * the manager, its background worker and the install receiver directly. setUp starts each test
 * from a fresh install; tearDown points StubServer back at stubs/data, since one test swaps its
 * data directory on a process-wide object. Manager-level tests read the UiState flow, and UI waits
 * poll with TestSupport.idle() for up to 15 seconds.
 */
package com.ixmetra.app.update

import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageInstaller
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.ixmetra.app.MainActivity
import com.ixmetra.app.TestSupport
import org.robolectric.shadows.ShadowToast
import com.ixmetra.app.core.data.SettingsKeys
import com.ixmetra.app.core.update.UpdateCheckWorker
import com.ixmetra.app.core.update.UpdateInstallReceiver
import com.ixmetra.app.core.update.UpdateManager.UiState
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class UpdateTest {
    /**
     * Getters, so each access reads the app TestSupport holds at that moment rather than one
     * captured at construction.
     */
    private val app get() = TestSupport.app
    private val manager get() = app.container.updateManager

    @get:Rule val rule = createEmptyComposeRule()

    @Before fun setUp() = TestSupport.freshInstall()

    /**
     * With present = false it instead waits until the text is gone.
     */
    private fun shown(text: String, present: Boolean = true) =
        rule.waitUntil(15_000) { TestSupport.idle(); rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() == present }
    /**
     * Clicks the first match once shown; a failed scroll is ignored, since performScrollTo throws
     * when the node has no scrollable parent.
     */
    private fun tap(text: String) { shown(text); rule.onAllNodes(hasText(text)).onFirst().apply { runCatching { performScrollTo() } }.performClick() }

    @Test fun launchPromptsWithNotesThenLaterHidesIt() {
        TestSupport.returningUser()
        ActivityScenario.launch(MainActivity::class.java).use {
            shown("发现新版本")
            shown("修复若干问题，播放更稳定。")
            tap("以后再说")
            shown("发现新版本", present = false)
        }
    }

    @Test fun manualCheckPromptsAndUpdateNowFailsWithoutInstallPermission() {
        TestSupport.returningUser()
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("以后再说")
            tap("我的")
            tap("检查更新")
            tap("立即更新")
            // Robolectric's package manager refuses installs from this app: the failed state offers a retry.
            shown("立即下载安装")
            assertEquals("请先开启「允许安装未知应用」权限再试", ShadowToast.getTextOfLatestToast())
        }
    }
    @Test fun checkByHandComparesWithTheInstalledVersion() {
        // The installed release is the one the stub offers.
        @Suppress("DEPRECATION")
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).versionCode = 36
        TestSupport.returningUser()
        ActivityScenario.launch(MainActivity::class.java).use {
            tap("我的")
            tap("检查更新")
            // With nothing newer the answer is a toast, so the latest toast text is polled rather
            // than a node.
            rule.waitUntil(15_000) { TestSupport.idle(); ShadowToast.getTextOfLatestToast() == "已是最新版本" }
        }
    }
    @After fun tearDown() { StubServer.dataDir = File("stubs/data"); TestSupport.finish() }

    /**
     * first(predicate) also tests the current value, so a state already reached returns at once;
     * withTimeout turns a hang into a TimeoutCancellationException.
     */
    private fun waitFor(predicate: (UiState) -> Boolean): UiState = runBlocking { withTimeout(20_000) { manager.ui.first(predicate) } }

    @Test fun launchCheckPromptsOnlyAboveTheInstalledVersion() = runBlocking {
        val old = File.createTempFile("stub", "").apply { delete(); mkdirs() }
        File("stubs/data").listFiles()!!.forEach { it.copyTo(File(old, it.name)) }
        // Every 36 in the copy becomes 35, lowering the offered version by one; the check must
        // then stay Hidden, while the unchanged data below yields a Prompt for 0.3.9.
        File(old, "version.json").writeText(File(old, "version.json").readText().replace("36", "35"))
        StubServer.dataDir = old
        manager.checkOnLaunch()
        assertEquals(UiState.Hidden, manager.ui.value)
        StubServer.dataDir = File("stubs/data")
        manager.checkOnLaunch()
        // The cast fails the test unless the finished check left a Prompt.
        val prompt = manager.ui.value as UiState.Prompt
        assertEquals("0.3.9", prompt.info.versionName)
        manager.dismiss()
        assertEquals(UiState.Hidden, manager.ui.value)
    }

    @Test fun backgroundCheckSetsTheDotAndRetriesWithoutApp() = runBlocking {
        // Built on the real app, the worker records 36 in UPDATE_DOT and raises hasNew without
        // opening a prompt.
        val result = TestListenableWorkerBuilder<UpdateCheckWorker>(app).build().doWork()
        assertTrue(result is ListenableWorker.Result.Success)
        assertEquals(36, app.container.settings.snapshot()[SettingsKeys.UPDATE_DOT])
        assertTrue(manager.hasNew.value)
        assertEquals(UiState.Hidden, manager.ui.value)
        // This wrapper answers getApplicationContext with itself instead of the app, and the
        // worker must then ask to be retried.
        val bare = object : ContextWrapper(app) { override fun getApplicationContext() = this }
        assertTrue(TestListenableWorkerBuilder<UpdateCheckWorker>(bare).build().doWork() is ListenableWorker.Result.Retry)
    }

    @Test fun wrongChecksumFailsAndIsReported() {
        runBlocking { manager.checkOnLaunch() }
        val info = (manager.ui.value as UiState.Prompt).info
        // Only sha256 is changed in the copied info, so the file fetched is the one the server
        // describes and the failure comes from the checksum.
        manager.startDownload(info.copy(sha256 = "0".repeat(64)))
        waitFor { it is UiState.Failed }
        // The failure report reaches the feedback endpoint asynchronously, so StubServer.feedback
        // is polled every 50 ms for content naming DOWNLOAD_FAILED.
        runBlocking { withTimeout(10_000) { while (StubServer.feedback.none { it.getString("content").contains("DOWNLOAD_FAILED") }) kotlinx.coroutines.delay(50) } }
    }

    @Test fun downloadVerifiesAndInstallsThroughTheSession() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        runBlocking { manager.checkOnLaunch() }
        manager.startDownload((manager.ui.value as UiState.Prompt).info)
        // Waiting for either end state keeps a failure from showing up as a timeout; Hidden is
        // expected once the package is handed to the installer session.
        val end = waitFor { it is UiState.Hidden || it is UiState.Failed }
        assertEquals(UiState.Hidden, end)
        // The installer's answer reaches the receiver, then the manager.
        UpdateInstallReceiver().onReceive(app, Intent(UpdateInstallReceiver.ACTION_INSTALL_RESULT)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE))
        val failed = waitFor { it is UiState.Failed } as UiState.Failed
        assertEquals(PackageInstaller.STATUS_FAILURE_STORAGE, failed.errorCode)
    }
}
