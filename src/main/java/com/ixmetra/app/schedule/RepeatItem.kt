/*
 * Wraps the repeat-count picker in a SectionCard so the schedule screen's lazy list can show it as
 * one item.
 */
package com.ixmetra.app.schedule

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** 单句重复次数。 */
@Composable
internal fun LazyItemScope.RepeatItem(
    state: State<ScheduleViewModel.UiState>,
    vm: ScheduleViewModel,
) {
    SectionCard {
        RepeatSectionCard(state = state, vm = vm)
    }
}
