/*
 * Lays out three slot cards in a column: morning, noon and evening. Each card has a fixed icon,
 * label, time and sound text, and each is bound to its own caller-owned boolean state. While
 * masterState is false the whole column fades. The fade is visual only, so the slot switches stay
 * clickable and keep their own values whatever the master switch shows.
 */
package com.ixmetra.app.settings

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp

import com.ixmetra.app.core.data.SettingsKeys
import com.ixmetra.app.core.data.SettingsStore

import kotlinx.coroutines.CoroutineScope

/** 时段安排的三张时段卡片，总开关关闭时半透明显示 */
@Composable
internal fun LazyItemScope.ReminderSlotsItem(
    masterState: MutableState<Boolean>,
    scope: CoroutineScope,
    store: SettingsStore,
    context: Context,
    morningState: MutableState<Boolean>,
    noonState: MutableState<Boolean>,
    eveningState: MutableState<Boolean>,
) {
    // Reading masterState.value subscribes the column to the master state. True gives alpha 1f and
    // false gives 0.4f, so turning the master off dims all three cards at once.
    Column(
        modifier = Modifier.alpha(if (masterState.value) 1f else 0.4f),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Each card sets its own state at once and saves it under its own key. Every change
        // reschedules all reminders through changeReminder, the same path the master switch
        // uses.
        ReminderSlotCard(
            icon = Icons.Filled.WbSunny,
            slot = "早间训练",
            time = "08:00",
            quality = "清晨鸟鸣",
            checked = morningState.value,
            onCheckedChange = remember(scope, store, context) { { v: Boolean -> morningState.value = v
                changeReminder(scope, store, context, SettingsKeys.REMINDER_MORNING, v) } },
        )
        Spacer(modifier = Modifier.height(12.dp))
        // Like the other cards, this remembered lambda is keyed only on scope, store and context,
        // so it keeps the noonState object captured at first composition.
        ReminderSlotCard(
            icon = Icons.Filled.MusicNote,
            slot = "午间复习",
            time = "14:30",
            quality = "轻柔风铃",
            checked = noonState.value,
            onCheckedChange = remember(scope, store, context) { { v: Boolean -> noonState.value = v
                changeReminder(scope, store, context, SettingsKeys.REMINDER_NOON, v) } },
        )
        Spacer(modifier = Modifier.height(12.dp))
        // The time and sound strings passed to each card are display text only. Nothing in this
        // function turns "20:00" or the other times into a schedule; only the slot key and the
        // boolean reach changeReminder.
        ReminderSlotCard(
            icon = Icons.Filled.VolumeOff,
            slot = "晚间巩固",
            time = "20:00",
            quality = "静音",
            checked = eveningState.value,
            onCheckedChange = remember(scope, store, context) { { v: Boolean -> eveningState.value = v
                // The evening toggle updates eveningState before the call, so the card flips at
                // once, just as the morning and noon cards do.
                changeReminder(scope, store, context, SettingsKeys.REMINDER_EVENING, v) } },
        )
    }
}
