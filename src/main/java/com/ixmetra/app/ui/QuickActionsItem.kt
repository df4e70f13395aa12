/*
 * Renders QuickActions from the hasCourse flag of the current UiState and four callbacks: course,
 * reminders, quick tools and diary writing.
 */
package com.ixmetra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Home list item that shows the quick actions. */
internal class QuickActionsItem(
    private val onGoCourse: () -> Unit,
    private val onGoReminders: () -> Unit,
    private val onGoQuickTools: () -> Unit,
    private val onWriteDiary: () -> Unit,
    private val stateDelegate: State<HomeViewModel.UiState>,
) {

    @Composable
    fun invoke(item: LazyItemScope) {
        // Reading through value during composition ties this item to State updates, and
        // QuickActions sees no other field of the state.
        val hasCourse = stateDelegate.value.hasCourse
        QuickActions(hasCourse, onGoCourse, onGoReminders, onGoQuickTools, onWriteDiary)
    }
}
