package com.ixmetra.app

import android.app.Application
import androidx.datastore.preferences.core.Preferences
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.ixmetra.app.core.data.SettingsKeys
import com.ixmetra.app.core.net.Api
import com.ixmetra.app.core.update.UpdateCheckWorker
import com.ixmetra.app.schedule.AlarmScheduler
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Application: builds the dependency container and reschedules work at startup. */
class App : Application() {

    /**
     * Set only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set

    override fun onCreate() {
        super.onCreate()
        // Must be assigned before the coroutine below, which reads it.
        container = AppContainer(this)
        Api.baseUrl = getString(R.string.api_base_url)

        // Re-apply alarms, reminders and the update check for users who already
        // accepted the privacy agreement.
        CoroutineScope(Dispatchers.Main).launch {
            val s = container.settings.snapshot()
            // A missing flag is null, so it counts as not accepted.
            if (s[SettingsKeys.PRIVACY_ACCEPTED] == true) scheduleWork(s)
        }
    }

    /** Alarms, reminders and the update check; also run when consent is first given. */
    fun scheduleWork(s: Preferences) {
        AlarmScheduler.reschedule(this, s)
        AlarmScheduler.rescheduleReminders(this, s)
        scheduleUpdateCheck()
    }

    /**
     * Schedule the periodic (every 12 hours, network required) update check;
     * `UPDATE` replaces an already enqueued request.
     */
    private fun scheduleUpdateCheck() {
        val req = PeriodicWorkRequestBuilder<UpdateCheckWorker>(12, TimeUnit.HOURS)
            .setConstraints(
                Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            )
            .build()
        // onCreate runs on every process start; the fixed unique name keeps a single periodic
        // request instead of adding one each launch.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "update_check",
            ExistingPeriodicWorkPolicy.UPDATE,
            req,
        )
    }
}
