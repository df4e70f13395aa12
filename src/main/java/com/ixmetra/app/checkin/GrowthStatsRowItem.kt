package com.ixmetra.app.checkin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.CalendarViewWeek
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixmetra.app.core.ui.BirdColors

/**
 * Reading each state's value inside this composable makes the row recompose whenever either state
 * changes.
 */
@Composable internal fun LazyItemScope.GrowthStatsRowItem(weekPlayedMs: MutableState<Long>, monthNewWords: MutableState<Int>) {
                // Both cards take weight(1f), so they split the width left after the 16dp gap
                // equally; Top alignment keeps their tops level if one card grows taller.
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    // The raw milliseconds go to hoursText, and its returned text is shown
                    // against the "小时" unit.
                    ReviewStatCard(Icons.Filled.CalendarViewWeek, "本周时长", hoursText(weekPlayedMs.value), "小时", "—", BirdColors.tealBtn, BirdColors.amber, modifier = Modifier.weight(1f))
                    // The month card has no comparison value, so it shows a neutral "—".
                    ReviewStatCard(Icons.Filled.CalendarMonth, "本月词汇", monthNewWords.value.toString(), "个新词", "—", BirdColors.tertiary, BirdColors.tertiary, modifier = Modifier.weight(1f))
                }
}
