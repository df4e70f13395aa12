/*
 * Passes the streak, learned-day count and total played milliseconds from the shared UiState to
 * OverviewCard, recomposing whenever that state changes.
 */
package com.ixmetra.app.checkin

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

class OverviewCardItem(
    private val state: State<CheckinViewModel.UiState>,
) {
    @Composable
    operator fun invoke() {
        OverviewCard(
            streak = state.value.streakDays,
            learnedDays = state.value.totalLearnedDays,
            totalMs = state.value.totalPlayedMs,
        )
    }
}
