package com.ixmetra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Home list item that shows today's progress; the ledger action is passed twice. */
internal class TodayProgressItem(
    private val onGoLedger: () -> Unit,
    private val onGoRecord: () -> Unit,
    private val onGoLearned: () -> Unit,
    private val onGoReview: () -> Unit,
    private val stateDelegate: State<HomeViewModel.UiState>,
) {

    @Composable
    fun invoke(item: LazyItemScope) {
        // Reading value here subscribes this item to each new UiState.
        val state = stateDelegate.value
        // Every callback is () -> Unit and passed by position, so misordering them still compiles.
        TodayProgressBlock(state, onGoLedger, onGoRecord, onGoLearned, onGoLedger, onGoReview)
    }
}
