package com.ixmetra.app.checkin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// 成长日历
class GrowthScreenCalendarItem(
    private val vm: CheckinViewModel,
    private val onOpenDayNote: (String) -> Unit,
    private val state: State<CheckinViewModel.UiState>,
    private val checkinTypes: MutableState<Map<String, String>>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
                    // The fourth argument is true only when recorded is non-empty, and reading
                    // state.value recomposes this item on each state change.
                    CalendarCard(
                        state.value,
                        vm,
                        checkinTypes.value,
                        state.value.recorded.isNotEmpty(),
                        onOpenDayNote
                    )
    }
}
