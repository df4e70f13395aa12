/*
 * Shows a header and a three-option picker for the repeat count, reading the count from UI state
 * and passing each pick to setRepeat.
 */
package com.ixmetra.app.schedule

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ixmetra.app.core.ui.BirdColors

/** 单句重复次数。 */
@Composable
internal fun ColumnScope.RepeatSectionCard(
    state: State<ScheduleViewModel.UiState>,
    vm: ScheduleViewModel,
) {
    SectionHeader(Icons.Filled.Repeat, "单句重复次数")
    // Labels pair with values by position, so both lists must keep the same length and order.
    SegPick(
        labels = listOf("3 次", "5 次", "10 次"),
        values = listOf(3, 5, 10),
        current = state.value.repeatCount,
        containerColor = BirdColors.primaryContainer,
        contentColor = BirdColors.onPrimaryContainer,
        onSelect = vm::setRepeat,
    )
}
