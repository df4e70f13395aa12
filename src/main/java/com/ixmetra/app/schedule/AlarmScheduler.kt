/*
 * Registers and cancels AlarmManager alarms for two families: review alarms that broadcast to
 * AlarmReceiver with a slot extra, and reminders that broadcast to ReminderReceiver with a display
 * name. Each reschedule entry point first cancels its family's PendingIntents, then registers the
 * enabled ones from a Preferences snapshot. Cancelling works because cancel rebuilds a
 * PendingIntent with the same request code and receiver component that the setter used.
 */
package com.ixmetra.app.schedule

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.datastore.preferences.core.Preferences
import com.ixmetra.app.MainActivity
import com.ixmetra.app.core.data.SettingsKeys
import com.ixmetra.app.core.data.parseSlots
import java.util.Calendar

/**
 * 闹钟调度中枢。
 *
 * 复习闹钟：三个槽位 morning / noon / evening，每个槽位独立开关、独立时刻（分钟数），
 * 各自登记一个 [AlarmManager.setAlarmClock]，互不干扰。每次触发后由 [AlarmReceiver]
 * 按当前设置重排所有槽位的下一次响铃。
 *
 * 提醒：早/午/晚/自定义槽位。早间训练 08:00、午间复习 14:30、晚间巩固 20:00，
 * 自定义时段按设置的时刻；触发时交给 [ReminderReceiver]。
 *
 * 时间以"一天中的分钟数"表示，例如 07:30 → 450。requestCode 按槽位固定，
 * 覆盖安全（再次设置会替换同槽位旧闹钟，不会重复累积）。
 */
object AlarmScheduler {

  /** 复习时段槽位标识，对应 Extra 与 requestCode。 */
  const val SLOT_MORNING = "morning"
  const val SLOT_NOON = "noon"
  const val SLOT_EVENING = "evening"

  /**
   * Codes are not in slot order (noon is 103, evening is 102). requestCode maps by name, so the
   * order does not matter.
   */
  private const val REQUEST_MORNING = 101
  private const val REQUEST_EVENING = 102
  private const val REQUEST_NOON = 103

  /** Intent Extra：复习槽位标识。 */
  const val EXTRA_SLOT = "slot"

  /** Intent Extra：提醒名称。 */
  const val EXTRA_REMINDER_NAME = "reminder_name"

  // 提醒槽位标识，对应 requestCode
  const val REMINDER_MORNING = "rm_morning"
  const val REMINDER_NOON = "rm_noon"
  const val REMINDER_EVENING = "rm_evening"
  private const val REMINDER_CUSTOM_PREFIX = "rm_custom_"

  private const val REQUEST_RM_MORNING = 111
  private const val REQUEST_RM_NOON = 112
  private const val REQUEST_RM_EVENING = 113
  /**
   * Custom reminder i uses request code 121 + i, so the 30 indices cleared on reschedule cover
   * codes 121 through 150.
   */
  private const val REQUEST_RM_CUSTOM_BASE = 121

  /**
   * Defaults differ per slot. Morning and evening are on unless explicitly false, while noon is on
   * only when explicitly true. Missing minutes fall back to 390 (06:30), 750 (12:30) and 1080
   * (18:00).
   */
  fun reschedule(context: Context, prefs: Preferences) {
    // Cancelling first is needed because a slot that was switched off would otherwise keep its
    // previously registered alarm.
    cancel(context, SLOT_MORNING)
    cancel(context, SLOT_NOON)
    cancel(context, SLOT_EVENING)
    if (prefs.get(SettingsKeys.MORNING_ENABLED) != false)
      (prefs.get(SettingsKeys.MORNING_MINUTE) ?: 6 * 60 + 30).also { set(context, SLOT_MORNING, it) }
    if (prefs.get(SettingsKeys.NOON_ENABLED) == true)
      (prefs.get(SettingsKeys.NOON_MINUTE) ?: 12 * 60 + 30).also { set(context, SLOT_NOON, it) }
    if (prefs.get(SettingsKeys.EVENING_ENABLED) != false)
      (prefs.get(SettingsKeys.EVENING_MINUTE) ?: 18 * 60).also { set(context, SLOT_EVENING, it) }
  }

  private fun set(context: Context, slot: String, minuteOfDay: Int) {
    val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    // Builds today's date at the given hour and minute with zero seconds, so 450 gives 07:30. If
    // that instant is now or already past, the alarm moves to the same time tomorrow.
    val target = Calendar.getInstance().apply {
      set(Calendar.HOUR_OF_DAY, minuteOfDay / 60)
      set(Calendar.MINUTE, minuteOfDay % 60)
      set(Calendar.SECOND, 0)
      set(Calendar.MILLISECOND, 0)
      if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1)
    }

    // The show intent opens MainActivity from the system's alarm-clock display. Every alarm shares
    // request code 0 for it.
    val showIntent = PendingIntent.getActivity(
      context, 0,
      Intent(context, MainActivity::class.java),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    // Extras do not take part in PendingIntent matching, so cancel finds this alarm by its request
    // code and receiver component.
    val alarmIntent = PendingIntent.getBroadcast(
      context, requestCode(slot),
      Intent(context, AlarmReceiver::class.java).putExtra(EXTRA_SLOT, slot),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    // setAlarmClock fires at the exact time and appears in the system alarm display, while the
    // fallback set() may be delivered inexactly.
    try {
      am.setAlarmClock(AlarmManager.AlarmClockInfo(target.timeInMillis, showIntent), alarmIntent)
    } catch (e: SecurityException) {
      // 无精确闹钟权限的降级路径
      am.set(AlarmManager.RTC_WAKEUP, target.timeInMillis, alarmIntent)
    }
  }

  fun cancel(context: Context, slot: String) {
    val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    am.cancel(
      PendingIntent.getBroadcast(
        context, requestCode(slot),
        Intent(context, AlarmReceiver::class.java).putExtra(EXTRA_SLOT, slot),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
    )
  }

  /**
   * Any slot other than morning or noon, including an unknown string, maps to the evening request
   * code.
   */
  private fun requestCode(slot: String) = when (slot) {
    SLOT_MORNING -> REQUEST_MORNING
    SLOT_NOON -> REQUEST_NOON
    else -> REQUEST_EVENING
  }

  /** 提醒：每次触发后由 [AlarmReceiver] 调用此处重排下一次，长期自动运行。 */
  fun rescheduleReminders(context: Context, prefs: Preferences) {
    // 先取消所有槽位
    cancelReminder(context, REMINDER_MORNING)
    cancelReminder(context, REMINDER_NOON)
    cancelReminder(context, REMINDER_EVENING)
    val customSlots = parseSlots(prefs.get(SettingsKeys.REMINDER_CUSTOM_SLOTS))
    // Indices 0 to 29 are cleared no matter how many custom slots exist now, so slots removed
    // since the last run are cancelled too.
    for (i in 0 until 30) cancelReminder(context, REMINDER_CUSTOM_PREFIX + i)

    // When the master switch is off, the method returns after cancelling and leaves no reminders.
    // A null value counts as on.
    if (prefs.get(SettingsKeys.REMINDER_MASTER) == false) return

    // Morning and noon reminders are on unless explicitly false, while the evening reminder is on
    // only when explicitly true.
    if (prefs.get(SettingsKeys.REMINDER_MORNING) != false)
      setReminder(context, REMINDER_MORNING, 8 * 60, "早间训练")
    if (prefs.get(SettingsKeys.REMINDER_NOON) != false)
      setReminder(context, REMINDER_NOON, 14 * 60 + 30, "午间复习")
    if (prefs.get(SettingsKeys.REMINDER_EVENING) == true)
      setReminder(context, REMINDER_EVENING, 20 * 60, "晚间巩固")

    // Only the time part of each parsed slot is used. Index i gets the id rm_custom_i, and its
    // label shows i + 1.
    customSlots.forEachIndexed { i, (time, _) ->
      setReminder(context, REMINDER_CUSTOM_PREFIX + i, timeToMinute(time), "自定义时段 ${i + 1}")
    }
  }

  private fun setReminder(context: Context, id: String, minuteOfDay: Int, name: String) {
    // A negative minute, which timeToMinute returns for bad input, leaves that slot unset, because
    // it was already cancelled earlier.
    if (minuteOfDay < 0) return
    val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    val target = Calendar.getInstance().apply {
      set(Calendar.HOUR_OF_DAY, minuteOfDay / 60)
      set(Calendar.MINUTE, minuteOfDay % 60)
      set(Calendar.SECOND, 0)
      set(Calendar.MILLISECOND, 0)
      if (timeInMillis <= System.currentTimeMillis()) add(Calendar.DAY_OF_YEAR, 1)
    }
    val showIntent = PendingIntent.getActivity(
      context, 0, Intent(context, MainActivity::class.java),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    val alarmIntent = PendingIntent.getBroadcast(
      context, reminderRequestCode(id),
      Intent(context, ReminderReceiver::class.java).putExtra(EXTRA_REMINDER_NAME, name),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )
    try {
      am.setAlarmClock(AlarmManager.AlarmClockInfo(target.timeInMillis, showIntent), alarmIntent)
    } catch (e: SecurityException) {
      am.set(AlarmManager.RTC_WAKEUP, target.timeInMillis, alarmIntent)
    }
  }

  /**
   * The intent here has no name extra, since matching needs only the request code and the
   * component.
   */
  fun cancelReminder(context: Context, id: String) {
    val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    am.cancel(
      PendingIntent.getBroadcast(
        context, reminderRequestCode(id),
        Intent(context, ReminderReceiver::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      )
    )
  }

  /**
   * An id with no number after the prefix falls back to code 121, the same code as custom slot 0.
   */
  private fun reminderRequestCode(id: String): Int = when (id) {
    REMINDER_MORNING -> REQUEST_RM_MORNING
    REMINDER_NOON -> REQUEST_RM_NOON
    REMINDER_EVENING -> REQUEST_RM_EVENING
    else -> REQUEST_RM_CUSTOM_BASE + (id.removePrefix(REMINDER_CUSTOM_PREFIX).toIntOrNull() ?: 0)
  }

  /** "HH:mm" → 一天中的分钟数；格式错误返回 -1（setReminder 会跳过）。 */
  private fun timeToMinute(hhmm: String): Int {
    // Non-numeric parts are dropped before the range check, so "08:30" gives 510 and "25:00" gives
    // -1. Any parts after the first two are ignored.
    val parts = hhmm.split(":").mapNotNull { it.toIntOrNull() }
    return when {
      parts.size >= 2 && parts[0] in 0..23 && parts[1] in 0..59 -> parts[0] * 60 + parts[1]
      else -> -1
    }
  }
}
