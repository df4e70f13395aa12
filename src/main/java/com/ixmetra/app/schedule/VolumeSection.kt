/*
 * Adds a lazy-list card that shows the current volume cap as a percentage chip and lets the user
 * change it with a slider. Both read volumeCap from the view model's UI state. Each slider change
 * goes through setVolumeCap, so the chip and thumb show whatever value the view model stores back
 * into state.
 */
package com.ixmetra.app.schedule

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixmetra.app.core.ui.BirdColors

import kotlin.math.roundToInt

/* ── Volume items ── */

internal fun LazyListScope.VolumeSection(vm: ScheduleViewModel, state: State<ScheduleViewModel.UiState>) {
    item {
        SectionCard {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weighted, so the header leaves the value chip its width.
                SectionHeader(Icons.Filled.VolumeUp, "音量上限", Modifier.weight(1f))
                // The chip text comes straight from state, so a cap of 70 shows as "70%".
                Text("${state.value.volumeCap}%", modifier = Modifier
                    .background(BirdColors.primaryFixed, RoundedCornerShape(50))
                    .padding(horizontal = 12.dp, vertical = 4.dp), color = BirdColors.tealBtn, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            // With range 30..100 and six steps, the slider has eight stops 10 apart. A drag to
            // 64.0 becomes 6.4, rounds to 6 and is sent as 60.
            Slider(
                value = state.value.volumeCap.toFloat(),
                // Snap to steps of 10 within 30..100
                onValueChange = { vm.setVolumeCap(((it / 10).roundToInt() * 10).coerceIn(30, 100)) },
                valueRange = 30f..100f, steps = 6,
                colors = SliderDefaults.colors(
                    thumbColor = BirdColors.tealBtn,
                    activeTrackColor = BirdColors.tealBtn,
                    inactiveTrackColor = BirdColors.outlineVariant,
                ),
            )
            // SpaceBetween spaces the four labels evenly across the row, apart from where those
            // values fall on the slider.
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), Arrangement.SpaceBetween) {
                listOf(30, 50, 70, 100).forEach { Text("$it", color = BirdColors.inkSoft, fontSize = 12.sp) }
            }
        }
    }
}
