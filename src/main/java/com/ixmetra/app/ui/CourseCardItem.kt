/*
 * Renders CourseCard for a home list entry from the current UiState and the go-to-course callback.
 */
package com.ixmetra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Home list item that shows the course card. */
internal class CourseCardItem(
    private val onGoCourse: () -> Unit,
    private val stateDelegate: State<HomeViewModel.UiState>,
) {

    @Composable
    fun invoke(item: LazyItemScope) {
        // Reading value inside composition subscribes to the State, so UiState changes recompose
        // this item.
        val state = stateDelegate.value
        CourseCard(state, onGoCourse)
    }
}
