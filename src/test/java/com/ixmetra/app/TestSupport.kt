package com.ixmetra.app

import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.ixmetra.app.core.data.SettingsKeys
import kotlinx.coroutines.runBlocking
import stubs.StubServer

/** What the tests share: the stub server, WorkManager, and the settings of a fresh or returning user. */
object TestSupport {
    val app: App get() = ApplicationProvider.getApplicationContext()

    /** A fresh install: the stub runs, WorkManager is ready, settings are empty. */
    fun freshInstall() {
        StubServer.ensureStarted()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build(),
        )
        // DataStore keeps one instance per process, so a previous test's settings are cleared.
        runBlocking { app.container.settings.update { it.clear() } }
    }

    /** A returning user (consent, brand page and onboarding done), then [setup] on the container. */
    fun returningUser(setup: suspend AppContainer.() -> Unit = {}) {
        freshInstall()
        runBlocking {
            app.container.settings.update {
                it[SettingsKeys.PRIVACY_ACCEPTED] = true
                it[SettingsKeys.BRAND_SEEN] = true
                it[SettingsKeys.ONBOARDING_DONE] = true
            }
            app.container.setup()
        }
    }
}
