package com.ixmetra.app.checkin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

class CalendarCardItem(
    private val vm: CheckinViewModel,
    private val onOpenDayNote: (String) -> Unit,
    private val state: State<CheckinViewModel.UiState>,
    private val checkinTypes: MutableState<Map<String, String>>,
) {
    @Composable
    operator fun invoke() {
        // markToday is true only when recorded is non-empty, and reading state.value recomposes
        // this item on each state change.
        CalendarCard(
            state = state.value,
            vm = vm,
            typeByDate = checkinTypes.value,
            markToday = state.value.recorded.isNotEmpty(),
            onDayClick = onOpenDayNote,
        )
    }
}
