package com.ixmetra.app.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ixmetra.app.core.data.Bird

/**
 * Empty-slot card shown after the flock list, given the current bird count.
 */
internal class FlockEmptySlotItem(private val birds: MutableState<List<Bird>>) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // Reading the state here makes the card recompose whenever the bird list changes.
        EmptySlotCard(birds.value.size)
    }
}
