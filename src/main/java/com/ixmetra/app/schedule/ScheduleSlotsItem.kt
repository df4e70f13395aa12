/*
 * Renders a card with three toggle rows for the morning, noon and evening playback windows. Each
 * switch reads its flag from the shared UiState and reports changes to the view model's toggleSlot
 * with a slot key string. The time ranges are display text only and are never passed to the view
 * model.
 */
package com.ixmetra.app.schedule

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

internal class ScheduleSlotsItem(private val vm: ScheduleViewModel, private val state: State<ScheduleViewModel.UiState>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        SectionCard {
            SectionHeader(Icons.Filled.Schedule, "播放时段")

            SlotRow(
                icon = Icons.Filled.WbSunny,
                title = "早间时段",
                timeRange = "07:00 - 09:00",
                checked = state.value.morningOn,
                onToggle = vm::toggleSlot.let { f -> remember(vm) { { on: Boolean -> f("morning", on) } } },
            )
            SlotRow(
                icon = Icons.Filled.LightMode,
                title = "午间时段",
                timeRange = "12:00 - 14:00",
                checked = state.value.noonOn,
                onToggle = vm::toggleSlot.let { f -> remember(vm) { { on: Boolean -> f("noon", on) } } },
            )
            SlotRow(
                icon = Icons.Filled.NightsStay,
                title = "晚间时段",
                timeRange = "18:00 - 20:00",
                checked = state.value.eveningOn,
                onToggle = vm::toggleSlot.let { f -> remember(vm) { { on: Boolean -> f("evening", on) } } },
            )
        }
    }
}
