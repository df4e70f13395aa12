/*
 * Renders a two-tab switch between writing a diary and viewing the feed as one lazy-list item. It
 * reads and writes a MutableState<String> that the caller owns. A tab is highlighted when the
 * state equals its key ("write" or "feed"), and tapping a tab stores that key, so the highlight
 * moves on recomposition.
 */
package com.ixmetra.app.checkin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DynamicFeed
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.ixmetra.app.core.ui.BirdColors

// 写日记 / 看动态 切换
class GrowthScreenDiaryTabsItem(
    private val diaryView: MutableState<String>
) {
    /**
     * As an operator on LazyItemScope, the caller can run this object like a composable inside an
     * item block. Reading diaryView.value here makes this item recompose whenever the state
     * changes.
     */
    @Composable
    operator fun LazyItemScope.invoke() {
                                // The clip comes before background so the fill follows the 12dp
                                // rounded corners.
                                Row(
                                    Modifier
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(12.dp))
                                        .background(BirdColors.surfaceContainerLow),
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // This tab is selected only when the state is exactly "write".
                                    // Any other string leaves both tabs unselected.
                                    GrowthTab(
                                        Icons.Filled.EditNote,
                                        "写日记",
                                        diaryView.value == "write"
                                    ) { diaryView.value = "write" }
                                    // Both tabs write the same state, so at most one of them is
                                    // selected at a time.
                                    GrowthTab(
                                        Icons.Filled.DynamicFeed,
                                        "看动态",
                                        diaryView.value == "feed"
                                    ) { diaryView.value = "feed" }
                                }
    }
}
