package com.ixmetra.app

import android.content.Context
import android.content.ContextWrapper
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.ixmetra.app.core.data.SettingsKeys
import com.ixmetra.app.core.data.SettingsStore
import com.ixmetra.app.core.net.Api
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** What the tests share: the stub server, WorkManager, and the settings of a fresh or returning user. */
object TestSupport {
    val app: App get() = ApplicationProvider.getApplicationContext()

    /** A fresh install: the stub runs, WorkManager is ready, settings are empty. */
    fun freshInstall() {
        // The stub listens on a free port of this machine; the API setting points there.
        Api.baseUrl = "http://127.0.0.1:${StubServer.ensureStarted(0)}"
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        // FileProvider caches its roots per authority for the process; each test has new folders.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as HashMap<*, *>).clear() }
        // A device has an ANDROID_ID (one per test, so the stub rates each test apart).
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "robolectric-${System.nanoTime()}")
        // A write that the previous test left waiting for the main thread, whose queue is emptied
        // between tests, holds its store's write lock for good; one of that test's may also come
        // after finish. This test starts on a store of its own, and the container's settings,
        // which the app's start bound to finish's store, is made again on it.
        newSettings()
        AppContainer::class.java.getDeclaredField("settings\$delegate").apply { isAccessible = true }
            .set(app.container, lazyOf(SettingsStore(app)))
    }

    /** DataStore keeps one instance per process: a new one is made, in a folder of its own. */
    private fun newSettings() {
        val settings = Class.forName("com.ixmetra.app.core.data.SettingsStoreKt")
        val delegate = settings.getDeclaredField("dataStore\$delegate").apply { isAccessible = true }.get(null)
        delegate.javaClass.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(delegate, null)
        val folder = Files.createTempDirectory("settings").toFile()
        settings.getDeclaredMethod("getDataStore", Context::class.java).invoke(null, object : ContextWrapper(app) {
            override fun getApplicationContext() = this
            override fun getFilesDir() = folder
        })
    }

    /**
     * Runs [block] on an IO thread while the main thread runs what is queued: a settings write
     * runs its transform on its caller's thread, so a write from a view model waits for the main
     * thread, and a write from this one waits behind it.
     */
    fun <T> offMain(block: suspend () -> T): T {
        val job = CoroutineScope(Dispatchers.IO).async { block() }
        val end = System.currentTimeMillis() + 10_000
        while (!job.isCompleted) { check(System.currentTimeMillis() < end) { "settings write timed out" }; idle(); Thread.sleep(10) }
        return runBlocking { job.await() }
    }

    /**
     * Ends a test: the main thread runs what is still queued, as its queue is emptied before the
     * next test, whose app starts on a new settings store, empty.
     */
    fun finish() {
        idle()
        newSettings()
    }

    /**
     * Runs what the main thread has queued. A compose wait advances frames only; a view model's
     * coroutine resumes, and DataStore runs its write, through the main thread's queue.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A returning user (consent, brand page and onboarding done), then [setup] on the container. */
    fun returningUser(setup: suspend AppContainer.() -> Unit = {}) {
        freshInstall()
        offMain {
            app.container.settings.update {
                it[SettingsKeys.PRIVACY_ACCEPTED] = true
                it[SettingsKeys.BRAND_SEEN] = true
                it[SettingsKeys.ONBOARDING_DONE] = true
            }
        }
        runBlocking { app.container.setup() }
    }
}
