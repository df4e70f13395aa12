/*
 * Builds the reminder settings screen in Compose. On first composition it reads one settings
 * snapshot into local states for the master switch, three preset slots and the custom "HH:mm" slot
 * pairs, and only then shows the list. The list holds a master item, a preset-slot item, custom
 * slot cards when any exist, an add entry and further entries. Edits go through saveSlots or
 * changeReminder, which run in the screen's coroutine scope, write to SettingsStore and then
 * reschedule alarms from a snapshot read after the write. New slots come from a dialog whose times
 * are picked with a 24-hour TimePickerDialog, and it confirms only once both times are set.
 */
package com.ixmetra.app.settings

import android.app.TimePickerDialog
import android.content.Context
import android.widget.TimePicker
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import com.ixmetra.app.App
import com.ixmetra.app.core.data.SettingsKeys
import com.ixmetra.app.core.data.SettingsStore
import com.ixmetra.app.core.data.parseSlots
import com.ixmetra.app.core.data.slotsToJson
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.SettingsTopBar
import com.ixmetra.app.core.ui.toast
import com.ixmetra.app.schedule.AlarmScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * 提醒设置：总开关 + 三档预设 + 自定义时段。
 */
@Composable
fun ReminderScreen(
    onBack: () -> Unit,
    onOpenSchedule: () -> Unit = {},
    onOpenBatteryReliability: () -> Unit = {},
) {
    val context = LocalContext.current
    // Settings are reached through the application object's container, so the cast requires the
    // application class to be App and throws ClassCastException otherwise.
    val settings = (context.applicationContext as App).container.settings
    // Saves are launched in this scope, which is tied to the composition, so coroutines still
    // running when the screen leaves composition are cancelled.
    val scope = rememberCoroutineScope()
    // These initial values equal the fallbacks used below for absent keys: master, 08:00 and 14:30
    // on, 20:00 off.
    val master = remember { mutableStateOf(true) }
    val morning = remember { mutableStateOf(true) }
    val noon = remember { mutableStateOf(true) }
    val evening = remember { mutableStateOf(false) }
    // Gates the list below so the switches are first drawn from stored values, not from the
    // placeholder initial states.
    val loaded = remember { mutableStateOf(false) }
    // 自定义响铃时段（"HH:mm" 对，start-end）
    val customSlots = remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    // Controls whether AddCustomSlotDialog is in composition at all, so closing the dialog also
    // discards its picked times.
    val showAddDialog = remember { mutableStateOf(false) }

    // The Unit key makes this load run once each time the screen enters composition, not on every
    // recomposition. Keys that were never stored fall back to the same defaults as the initial
    // states.
    LaunchedEffect(Unit) {
        val snapshot = settings.snapshot()
        master.value = snapshot[SettingsKeys.REMINDER_MASTER] ?: true
        morning.value = snapshot[SettingsKeys.REMINDER_MORNING] ?: true
        noon.value = snapshot[SettingsKeys.REMINDER_NOON] ?: true
        evening.value = snapshot[SettingsKeys.REMINDER_EVENING] ?: false
        // The stored value may be absent, and whatever parseSlots returns for it becomes the list
        // shown in the custom slot cards.
        customSlots.value = parseSlots(snapshot[SettingsKeys.REMINDER_CUSTOM_SLOTS])
        // Set last, so the list appears only after every state above has been filled from the
        // snapshot.
        loaded.value = true
    }

    Box(modifier = Modifier.fillMaxSize().background(BirdColors.bg)) {
        Column(modifier = Modifier.fillMaxSize()) {
            SettingsTopBar(title = "提醒设置", onBack = onBack)

            // Until loading finishes, only the background and the top bar are drawn.
            if (loaded.value) {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // The master item receives the shared master state and the scope, settings and
                    // context that the save helpers need.
                    item { ReminderMasterItem(scope, settings, context, master) }
                    // The master state is passed along with the three preset states.
                    item { ReminderSlotsItem(master, scope, settings, context, morning, noon, evening) }
                    // 自定义时段列表
                    if (customSlots.value.isNotEmpty()) {
                        // Without this check the item would not be added for an empty list, so no
                        // empty section is created.
                        item { CustomSlotsItem(master, customSlots, scope, settings, context) }
                    }
                    // 点击添加
                    item { AddSlotItem(showAddDialog) }
                    // ReminderEntriesItem is built from the two navigation callbacks, and its
                    // result is used as the receiver of invoke().
                    item { with(ReminderEntriesItem(onOpenSchedule, onOpenBatteryReliability)) { invoke() } }
                }
            }
        }
    }

    // 添加自定义时段弹窗
    if (showAddDialog.value) {
        // On confirm the dialog closes first, then the new pair is appended to the end of the
        // current list. Nothing checks for duplicates or sorts the list. For example,
        // [("08:00","09:00")] plus ("21:00","22:00") gives two entries in that order. The toast
        // fires right away, before the launched save has finished.
        AddCustomSlotDialog(
            onDismiss = { showAddDialog.value = false },
            onConfirm = { start, end ->
                showAddDialog.value = false
                val updated = customSlots.value + (start to end)
                saveSlots(scope, settings, context, customSlots, updated)
                toast(context, "已添加 $start - $end")
            },
        )
    }
}

/**
 * Draws a full-width tappable card. It has an icon in a tinted circle, a title and subtitle that
 * take the remaining width through weight(1f), and a trailing chevron. clip comes before clickable
 * so the touch ripple stays inside the rounded corners. padding comes after clickable, so the
 * padded area also responds to taps.
 */
@Composable
internal fun EntryCard(
    icon: ImageVector,
    title: String,
    subtitle: String,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(BirdColors.cardBg)
            .border(1.dp, BirdColors.line, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(BirdColors.tiffanyLight),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = BirdColors.tealBtn,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = BirdColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Text(subtitle, color = BirdColors.inkSoft, fontSize = 12.sp)
        }
        Icon(
            imageVector = Icons.Filled.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = BirdColors.grayBlue,
        )
    }
}

/**
 * Draws a preset reminder slot card. A header holds the icon, the slot label and a Switch,
 * followed by a large time line and a status line. The Switch only reports changes through
 * onCheckedChange, and the caller owns the checked state.
 */
@Composable
internal fun ReminderSlotCard(
    icon: ImageVector,
    slot: String,
    time: String,
    quality: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(BirdColors.cardBg)
            .border(1.dp, BirdColors.line, RoundedCornerShape(16.dp))
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(BirdColors.tiffanyLight),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = BirdColors.tealBtn,
                )
            }
            Spacer(Modifier.width(12.dp))
            Text(
                slot,
                modifier = Modifier.weight(1f),
                color = BirdColors.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Switch(
                checked = checked,
                onCheckedChange = onCheckedChange,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = BirdColors.tealBtn,
                ),
            )
        }
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(BirdColors.surfaceContainer)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(time, modifier = Modifier.weight(1f), color = BirdColors.ink, fontSize = 28.sp, fontWeight = FontWeight.Bold)
            Icon(
                imageVector = Icons.Filled.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = BirdColors.grayBlue,
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier
                .alpha(if (checked) 1f else 0.6f)
                .clip(RoundedCornerShape(10.dp))
                .background(BirdColors.surfaceContainerHigh)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = if (checked) Icons.Filled.NotificationsActive else Icons.Filled.NotificationsOff,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = BirdColors.inkSoft,
            )
            Spacer(Modifier.width(6.dp))
            Text(quality, color = BirdColors.inkSoft, fontSize = 13.sp)
        }
    }
}

/**
 * Draws one stored custom slot. The caller gets no index or slot back from onDelete and must
 * decide which entry to remove.
 */
@Composable
internal fun CustomSlotCard(
    index: Int,
    slot: Pair<String, String>,
    onDelete: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(BirdColors.cardBg)
            .border(1.dp, BirdColors.line, RoundedCornerShape(16.dp))
            .padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(BirdColors.tiffanyLight),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Schedule,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = BirdColors.tealBtn,
                )
            }
            Spacer(Modifier.width(12.dp))
            // index is zero-based and shown one-based, so the first slot (index 0) reads "自定义时段
            // 1".
            Text(
                "自定义时段 ${index + 1}",
                modifier = Modifier.weight(1f),
                color = BirdColors.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Only this circle is clickable, so tapping elsewhere on the card does not delete
            // anything.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(BirdColors.redSoft.copy(alpha = 0.4f))
                    .clickable { onDelete() },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Delete,
                    contentDescription = "删除时段",
                    modifier = Modifier.size(18.dp),
                    tint = BirdColors.redDark,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(BirdColors.surfaceContainer)
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "${slot.first} - ${slot.second}",
                modifier = Modifier.weight(1f),
                color = BirdColors.ink,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
            )
            Icon(
                imageVector = Icons.Filled.ChevronRight,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = BirdColors.grayBlue,
            )
        }
    }
}

/**
 * Asks for a start and end time and returns them through onConfirm. Both times start as null each
 * time the dialog enters composition, because the parent removes the dialog when it closes.
 */
@Composable
private fun AddCustomSlotDialog(
    onDismiss: () -> Unit,
    onConfirm: (start: String, end: String) -> Unit,
) {
    val context = LocalContext.current
    val startTime = remember { mutableStateOf<String?>(null) }
    val endTime = remember { mutableStateOf<String?>(null) }
    val dialogShape = RoundedCornerShape(16.dp)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            Column(modifier = Modifier.fillMaxWidth()) {
                // Returns early while either time is still null, so tapping confirm does nothing
                // until both are chosen. The start and end are passed on as chosen, without being
                // compared.
                Button(
                    onClick = {
                        val s = startTime.value ?: return@Button
                        val e = endTime.value ?: return@Button
                        onConfirm(s, e)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(52.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = BirdColors.tiffany,
                        disabledContainerColor = BirdColors.tealBtnDisabled,
                    ),
                ) {
                    Text("确认", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                }
                Spacer(Modifier.height(8.dp))
                // Cancel and an outside tap or back press both call onDismiss, so either way the
                // dialog closes without saving.
                OutlinedButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = BirdColors.tealInk),
                    border = BorderStroke(1.5.dp, BirdColors.tealBtn),
                ) {
                    Text("取消", fontWeight = FontWeight.Medium, fontSize = 14.sp)
                }
            }
        },
        title = {
            Text("添加自定义时段", fontWeight = FontWeight.Bold, fontSize = 17.sp, color = BirdColors.ink)
        },
        text = {
            Column {
                Text(
                    "选择开始和结束时间",
                    color = BirdColors.inkSoft,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(12.dp))
                // The nullable start and end states are handed to SlotTimeRows together with the
                // context.
                SlotTimeRows(startTime, endTime, context)
            }
        },
        shape = dialogShape,
        containerColor = BirdColors.surfaceContainer,
    )
}

// 以 "HH:mm" 为初值弹出 24 小时制时间选择，缺省 08:00
internal fun pickTime(context: Context, current: String?, onPicked: (String) -> Unit) {
    // Splits the current value on ":" and turns any part that is not a number into 0. "7:5" gives
    // 07:05, "ab:30" gives 00:30, and "9" gives 09:00 because the minute is missing. A null
    // current gives 08:00.
    val parts = current?.split(":")?.map { it.toIntOrNull() ?: 0 }
    val hour = parts?.getOrNull(0) ?: 8
    val minute = parts?.getOrNull(1) ?: 0
    // The last argument, true, selects 24-hour mode. The picked values are zero-padded, so hour 9
    // and minute 5 become "09:05".
    TimePickerDialog(context, { _: TimePicker, h: Int, m: Int ->
        onPicked(String.format("%02d:%02d", h, m))
    }, hour, minute, true).show()
}

// 保存自定义时段并重调度闹钟
internal fun saveSlots(
    scope: CoroutineScope,
    settings: SettingsStore,
    context: Context,
    customSlots: MutableState<List<Pair<String, String>>>,
    slots: List<Pair<String, String>>,
) = scope.launch {
    // Updates the UI state inside the launched coroutine, so the list changes only once this
    // coroutine runs, before the write.
    customSlots.value = slots
    // The whole list is written as JSON under one key, replacing any earlier value, so an empty
    // list also overwrites what was stored.
    settings.setString(SettingsKeys.REMINDER_CUSTOM_SLOTS, slotsToJson(slots))
    // The snapshot is read after the write, so rescheduling sees the new slots. Reading it earlier
    // would schedule from the old list.
    AlarmScheduler.rescheduleReminders(context, settings.snapshot())
}

internal fun changeReminder(
    scope: CoroutineScope,
    settings: SettingsStore,
    context: Context,
    key: Preferences.Key<Boolean>,
    value: Boolean,
) = scope.launch {
    // key can be any boolean reminder flag, such as the master switch or a preset. Unlike
    // saveSlots, this holds no Compose state, so the caller must update its own state.
    settings.setBool(key, value)
    // As in saveSlots, the snapshot is taken only after the write completes, so the rescheduled
    // alarms reflect the new value.
    AlarmScheduler.rescheduleReminders(context, settings.snapshot())
}
