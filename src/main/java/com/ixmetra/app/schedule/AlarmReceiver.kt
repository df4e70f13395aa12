/*
 * Handles a fired review alarm by starting PlaybackService in the foreground for the alarm's slot,
 * then re-registering every review alarm and reminder from the current settings. If starting the
 * service or rescheduling throws, recordMissed adds one to a missed counter kept per calendar day.
 */
package com.ixmetra.app.schedule

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.ixmetra.app.App
import com.ixmetra.app.core.data.SettingsKeys
import com.ixmetra.app.core.data.SettingsStore
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AlarmReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent) {
    // A missing slot extra falls back to the morning slot, so the service always receives a slot
    // value.
    val slot = intent.getStringExtra(AlarmScheduler.EXTRA_SLOT) ?: AlarmScheduler.SLOT_MORNING
    val serviceIntent = Intent(context, PlaybackService::class.java).putExtra(AlarmScheduler.EXTRA_SLOT, slot)

    val app = context.applicationContext as App
    // Any exception while starting the foreground service is counted as a missed alarm instead of
    // being thrown out of onReceive.
    try {
      ContextCompat.startForegroundService(context, serviceIntent)
    } catch (e: Exception) {
      recordMissed(app.container.settings)
    }

    // 触发后按最新设置重排所有复习闹钟与提醒；失败则记为错过
    CoroutineScope(Dispatchers.Main).launch {
      try {
        val store = app.container.settings
        val s = store.snapshot()
        AlarmScheduler.reschedule(context, s)
        // Reminders are scheduled from a second snapshot, read after the review alarms were
        // registered.
        AlarmScheduler.rescheduleReminders(context, store.snapshot())
      } catch (e: Exception) {
        recordMissed(app.container.settings)
      }
    }
  }

  private fun recordMissed(settings: SettingsStore) {
    CoroutineScope(Dispatchers.Main).launch {
      val s = settings.snapshot()
      val today = LocalDate.now().toString()
      val prevDate = s.get(SettingsKeys.MISSED_DATE)
      val prevCount = s.get(SettingsKeys.MISSED_COUNT) ?: 0
      // If the stored date equals today's ISO date, a stored count of 2 becomes 3. Any other
      // stored date, or none, restarts the count at 1.
      val newCount = if (prevDate == today) prevCount + 1 else 1
      // Date and count are written in the same update call.
      settings.update { p ->
        p.set(SettingsKeys.MISSED_DATE, today)
        p.set(SettingsKeys.MISSED_COUNT, newCount)
      }
    }
  }
}
