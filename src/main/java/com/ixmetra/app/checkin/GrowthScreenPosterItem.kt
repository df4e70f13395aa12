/*
 * Wraps the poster entry card as a lazy-list item and passes the caller's open callback through
 * unchanged.
 */
package com.ixmetra.app.checkin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// 海报入口卡
class GrowthScreenPosterItem(
    private val onOpenPoster: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        PosterEntryCard(onOpenPoster)
    }
}
