/*
 * Renders RecentBlock from the current UiState, with a callback that opens one day note by a
 * String argument and one that opens the diary.
 */
package com.ixmetra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Home list item that shows the recent entries. */
internal class RecentBlockItem(
    private val onOpenDayNote: (String) -> Unit,
    private val onGoDiary: () -> Unit,
    private val stateDelegate: State<HomeViewModel.UiState>,
) {

    @Composable
    fun invoke(item: LazyItemScope) {
        // Read in composition, so a new UiState recomposes the block.
        val state = stateDelegate.value
        RecentBlock(state, onOpenDayNote, onGoDiary)
    }
}
