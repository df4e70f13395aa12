package com.ixmetra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Home list item that shows the empty-state hero. */
internal class EmptyHeroItem(
    private val onGoCreate: () -> Unit,
) {

    /**
     * The hero reads no UiState, so only the caller's recomposition refreshes it.
     */
    @Composable
    fun invoke(item: LazyItemScope) {
        EmptyHero(onGoCreate)
    }
}
