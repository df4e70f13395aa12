/*
 * Shows a header row with a tappable info icon, then a three-option picker for the pause between
 * sentences. The current gap is read from state.value.sentenceGapSec, so this card recomposes when
 * the UI state changes, and each pick goes to setGap.
 */
package com.ixmetra.app.schedule

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.toast

/** 句间停顿间隔。 */
@Composable
internal fun ColumnScope.SentenceGapSectionCard(
    state: State<ScheduleViewModel.UiState>,
    vm: ScheduleViewModel,
    context: Context,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        SectionHeader(Icons.Filled.HourglassEmpty, "句间停顿间隔")
        Icon(
            Icons.Filled.Info,
            contentDescription = "提示",
            modifier = Modifier
                .size(18.dp)
                .clickable {
                    // Tapping only shows a tip toast through the given Context; no state changes.
                    toast(context, "适当的停顿有助于小鸟消化和记忆声音。")
                },
            tint = BirdColors.inkSoft,
        )
    }
    // Values pair with labels by position and are seconds, so picking "10 秒" passes 10 to setGap.
    SegPick(
        labels = listOf("5 秒", "10 秒", "15 秒"),
        values = listOf(5, 10, 15),
        current = state.value.sentenceGapSec,
        containerColor = BirdColors.warnBg,
        contentColor = BirdColors.onSecondaryContainer,
        onSelect = vm::setGap,
    )
}
