/*
 * Wraps EmptyBirdsRow as a list item, passing onGoCreate through unchanged.
 */
package com.ixmetra.app.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class EmptyBirdsItem(
    private val onGoCreate: () -> Unit,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        EmptyBirdsRow(onGoCreate)
    }
}
