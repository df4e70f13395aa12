package com.ixmetra.app.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Extension on LazyItemScope so the block can be placed as a lazy list item.
 */
@Composable
internal fun LazyItemScope.CockatielAnswerItem() {
    CockatielAnswerBlock()
}
