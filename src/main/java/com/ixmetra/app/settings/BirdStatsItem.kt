package com.ixmetra.app.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 在 LazyColumn 中嵌入 StatsRow（BirdDetailScreen 的 itemContent 块）。
 */
internal class BirdStatsItem(
    private val statLearnedDays: MutableState<Int>,
    private val statWords: MutableState<Int>
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading both values here makes this item recompose whenever either stat changes.
        StatsRow(statLearnedDays = statLearnedDays.value, statWords = statWords.value)
    }
}
