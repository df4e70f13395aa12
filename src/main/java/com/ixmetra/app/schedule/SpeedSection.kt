package com.ixmetra.app.schedule

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Speed
import androidx.compose.runtime.State

import com.ixmetra.app.core.ui.BirdColors

/* ── Speed items ── */

internal fun LazyListScope.SpeedSection(vm: ScheduleViewModel, state: State<ScheduleViewModel.UiState>) {
    item {
        SectionCard {
            SectionHeader(Icons.Filled.Speed, "播放速度")
            // Labels and values pair by position, so both lists must keep the same length and
            // order. Values are speed percentages.
            SegPick(
                labels = listOf("常速", "慢速", "更慢"),
                values = listOf(100, 80, 60),
                current = state.value.playSpeedPct,
                containerColor = BirdColors.primaryContainer,
                contentColor = BirdColors.onPrimaryContainer,
            ) { vm.setPlaySpeed(it) }
        }
    }
}
