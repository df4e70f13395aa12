package com.ixmetra.app.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ixmetra.app.core.data.Bird

/**
 * 在 LazyColumn 中嵌入 InfoCard 组件（BirdDetailScreen 的 itemContent 块）。
 */
internal class BirdInfoItem(
    private val bird: Bird,
    private val showHatchDialog: MutableState<Boolean>,
    private val showHealthDialog: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        // An empty or whitespace-only health status is shown as "状态好". The keyless remembered
        // callbacks keep the dialog states captured on first composition.
        InfoCard(
            hatchDate = bird.hatchDate,
            healthStatus = bird.healthStatus.ifBlank { "状态好" },
            onHatchDateClick = remember { { showHatchDialog.value = true } },
            onHealthClick = remember { { showHealthDialog.value = true } }
        )
    }
}
