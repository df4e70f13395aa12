package com.ixmetra.app.articles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Each edit is written straight into the shared query state, so every reader recomposes.
 */
class ArticlesSearchBarItem(private val query: MutableState<String>) {
    @Composable
    fun LazyItemScope.Content() {
        SearchBar(query.value) { query.value = it }
    }
}
