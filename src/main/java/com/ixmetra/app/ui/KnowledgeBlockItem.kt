/*
 * Renders KnowledgeBlock from the current UiState, with a callback that opens one article by a
 * String argument and one that opens the full article list.
 */
package com.ixmetra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** Home list item that shows the knowledge block. */
internal class KnowledgeBlockItem(
    private val onOpenArticle: (String) -> Unit,
    private val onOpenArticles: () -> Unit,
    private val stateDelegate: State<HomeViewModel.UiState>,
) {

    @Composable
    fun invoke(item: LazyItemScope) {
        // Reading value during composition makes UiState updates recompose the block.
        val state = stateDelegate.value
        KnowledgeBlock(state, onOpenArticle, onOpenArticles)
    }
}
