/*
 * Handles a reminder alarm by posting a notification that opens MainActivity, worded by days since
 * the last training, then rescheduling reminders from a settings snapshot. goAsync keeps the
 * broadcast alive while a main-thread coroutine works, and the finally block always calls finish.
 * A notification failure is swallowed on its own, so it does not skip rescheduling.
 */
package com.ixmetra.app.schedule

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.ixmetra.app.App
import com.ixmetra.app.MainActivity
import com.ixmetra.app.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val reminderName = intent.getStringExtra(AlarmScheduler.EXTRA_REMINDER_NAME) ?: "训练提醒"
        val app = context.applicationContext as App
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.Main).launch {
            try {
                val daysSinceLast = app.container.wordRepository.daysSinceLastTrained()
                // A gap of 3 or more days picks the stronger nudge, but Int.MAX_VALUE is excluded:
                // 5 selects the first text, while 1 or Int.MAX_VALUE selects the second.
                val body = if (daysSinceLast in 3 until Int.MAX_VALUE) "再不复习，鸟宝就要忘啦" else "带鸟宝复习一下吧"
                try {
                    val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "训练提醒",
                        NotificationManager.IMPORTANCE_DEFAULT))
                    val contentIntent = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    // The current time truncated to Int serves as the id, so each reminder
                    // normally gets its own notification instead of replacing the previous one.
                    manager.notify(System.currentTimeMillis().toInt(),
                        NotificationCompat.Builder(context, CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_mic)
                            .setContentTitle(reminderName)
                            .setContentText(body)
                            .setContentIntent(contentIntent)
                            .setAutoCancel(true)
                            .build())
                } catch (_: Exception) {}
                try {
                    val snap = app.container.settings.snapshot()
                    AlarmScheduler.rescheduleReminders(context, snap)
                } catch (_: Throwable) {}
            } finally { pendingResult.finish() }
        }
    }
    private companion object { const val CHANNEL_ID = "birdtalk_reminder" }
}
