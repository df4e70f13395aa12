/*
 * Routes playback-control broadcasts. Skip and pause-toggle actions are forwarded to
 * PlaybackService. Every other action, including the disable-schedule one, ends by stopping the
 * service, and disabling also clears the three slot alarms and turns off their enabled flags.
 */
package com.ixmetra.app.schedule

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ixmetra.app.App
import com.ixmetra.app.core.data.SettingsKeys
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class PlaybackControlReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            ACTION_NEXT, ACTION_PREV, ACTION_TOGGLE_PAUSE -> {
                // The incoming action is copied onto the service intent, and the early return
                // keeps these actions from reaching the stopService call below.
                context.startService(Intent(context, PlaybackService::class.java).setAction(intent.action))
                return
            }
            ACTION_DISABLE -> {
                // All three slot alarms are cancelled before the enabled flags are persisted as
                // false.
                AlarmScheduler.cancel(context, AlarmScheduler.SLOT_MORNING)
                AlarmScheduler.cancel(context, AlarmScheduler.SLOT_NOON)
                AlarmScheduler.cancel(context, AlarmScheduler.SLOT_EVENING)
                val settings = (context.applicationContext as App).container.settings
                // The settings write runs in a new main-thread coroutine, so onReceive returns
                // before it completes.
                CoroutineScope(Dispatchers.Main).launch {
                    settings.update {
                        it.set(SettingsKeys.MORNING_ENABLED, false)
                        it.set(SettingsKeys.NOON_ENABLED, false)
                        it.set(SettingsKeys.EVENING_ENABLED, false)
                    }
                }
            }
        }
        // Reached for ACTION_STOP, ACTION_DISABLE, an unknown action or a null action, so anything
        // unmatched stops playback.
        context.stopService(Intent(context, PlaybackService::class.java))
    }

    companion object {
        const val ACTION_STOP = "com.ixmetra.app.action.STOP_PLAYBACK"
        const val ACTION_TOGGLE_PAUSE = "com.ixmetra.app.action.TOGGLE_PAUSE"
        const val ACTION_NEXT = "com.ixmetra.app.action.NEXT"
        const val ACTION_PREV = "com.ixmetra.app.action.PREV"
        const val ACTION_DISABLE = "com.ixmetra.app.action.DISABLE_SCHEDULE"
    }
}
