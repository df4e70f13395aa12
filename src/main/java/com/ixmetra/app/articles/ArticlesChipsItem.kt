package com.ixmetra.app.articles

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

class ArticlesChipsItem(
    private val selectedCategory: MutableState<String?>,
    private val favOnly: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        // The favourite callback toggles favOnly from its current value instead of taking a new
        // one.
        CategoryChips(selectedCategory.value, favOnly.value, { selectedCategory.value = it }, { favOnly.value = !favOnly.value })
    }
}
