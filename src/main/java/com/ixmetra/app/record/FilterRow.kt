package com.ixmetra.app.record

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixmetra.app.core.ui.BirdColors

/** 筛选徽章行。 */
@Composable
internal fun LazyItemScope.FilterRow(filter: MutableState<String>) {
    val current = filter.value
    // Horizontal scroll lets the pills run past the screen edge instead of wrapping or squeezing.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each label in FILTERS becomes one pill, and the pill counts as selected only when the
        // state holds exactly that label; any other value leaves every pill unselected.
        FILTERS.forEach { f ->
            val selected = current == f
            // The modifier order matters: clip comes first so the fill, border and click ripple
            // follow the rounded pill, and padding comes after clickable so the whole padded pill
            // takes taps. Only unselected pills get the faint outline. Tapping writes the label
            // back into the shared state.
            Text(
                text = f,
                color = if (selected) Color.White else BirdColors.inkSoft,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(if (selected) BirdColors.tealBtn else BirdColors.surfaceContainerHigh)
                    .then(if (selected) Modifier else Modifier.border(1.dp, BirdColors.outlineVariant.copy(alpha = 0.3f), RoundedCornerShape(50)))
                    .clickable { filter.value = f }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
            )
        }
    }
}
