/*
 * Draws four GrowthTab entries in a full-width rounded row, with the selected index held in the
 * caller-owned tabState. A tab is highlighted when tabState equals its fixed index, 0 to 3. Its
 * click writes that index before calling onTabChanged, so the highlight updates through
 * recomposition even if the callback does nothing.
 */
package com.ixmetra.app.checkin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Eco
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.ixmetra.app.core.ui.BirdColors

// Tab row shown as a lazy list item; selecting a tab stores it and reports the new index.
class TabRowItem(
    private val tabState: MutableState<Int>,
    private val onTabChanged: (Int) -> Unit,
) {
    @Composable
    operator fun invoke() {
        // The clip comes before background so the surface colour is painted inside the 12 dp
        // rounded corners; swapping them would fill square corners.
        Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(BirdColors.surfaceContainerLow),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Indices are hard-coded per tab, so reordering tabs means changing both the comparison
        // and the value written in onClick.
        GrowthTab(
            icon = Icons.Filled.CalendarMonth,
            label = "账本",
            selected = tabState.value == 0,
            onClick = { tabState.value = 0; onTabChanged(0) },
        )
        GrowthTab(
            icon = Icons.Filled.EditNote,
            label = "日记",
            selected = tabState.value == 1,
            onClick = { tabState.value = 1; onTabChanged(1) },
        )
        GrowthTab(
            icon = Icons.Filled.Eco,
            label = "回顾",
            selected = tabState.value == 2,
            onClick = { tabState.value = 2; onTabChanged(2) },
        )
        // Index 3 is the highest value this row writes; any other value in tabState leaves no tab
        // selected.
        GrowthTab(
            icon = Icons.Filled.TrendingUp,
            label = "进度",
            selected = tabState.value == 3,
            onClick = { tabState.value = 3; onTabChanged(3) },
        )
    }
    }
}
