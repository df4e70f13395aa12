/*
 * Renders a card in the schedule list that shows the per-session duration as a minutes chip above
 * a slider, with fixed tick labels below it. The value is always read from the shared UiState, and
 * changes are sent only through the view model's setGlobalDuration. The slider keeps no value of
 * its own, so the chip and the thumb move only after the view model publishes a new state. Reading
 * state.value inside the composable makes this card recompose whenever that state changes.
 */
package com.ixmetra.app.schedule

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixmetra.app.core.ui.BirdColors
import kotlin.math.roundToInt

/**
 * Holds the view model and its observed state so that invoke can both read the current duration
 * and send updates.
 */
internal class ScheduleDurationItem(private val vm: ScheduleViewModel, private val state: State<ScheduleViewModel.UiState>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        SectionCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weighted, so the header leaves the value chip its width.
                SectionHeader(Icons.Filled.Timer, "每次持续时长", Modifier.weight(1f))
                Text(
                    text = "${state.value.totalDurationMin} 分钟",
                    modifier = Modifier
                        .background(BirdColors.primaryFixed, RoundedCornerShape(50))
                        .padding(horizontal = 12.dp, vertical = 4.dp),
                    color = BirdColors.tealBtn,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            // With valueRange 15..60 and steps = 2 (the count of stops between the ends), the
            // slider has four stops: 15, 30, 45 and 60. The handler rounds as well. A drag to 37
            // gives 37/15 = 2.47, which rounds to 2 and sends 30, while 38 gives 2.53, which
            // rounds to 3 and sends 45. remember(vm) keeps the same lambda across recompositions
            // while vm stays the same.
            Slider(
                value = state.value.totalDurationMin.toFloat(),
                // Snap to 15-minute steps within 15..60
                onValueChange = vm::setGlobalDuration.let { f ->
                    remember(vm) { { v: Float -> f(((v / 15f).roundToInt() * 15).coerceIn(15, 60)) } }
                },
                valueRange = 15f..60f,
                steps = 2,
                colors = SliderDefaults.colors(
                    thumbColor = BirdColors.tealBtn,
                    activeTrackColor = BirdColors.tealBtn,
                    inactiveTrackColor = BirdColors.outlineVariant,
                ),
            )
            // SpaceBetween spreads the labels to roughly line up under the four slider stops.
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // These labels are not tied to valueRange or steps, so they must be edited by hand
                // if either changes.
                listOf(15, 30, 45, 60).forEach { m ->
                    Text(text = "$m", color = BirdColors.inkSoft, fontSize = 12.sp)
                }
            }
        }
    }
}
