/*
 * Builds the schedule settings screen, which is a scrolling list of setting sections with a save
 * button pinned over its bottom edge, along with shared card, header, switch-row and
 * segmented-picker composables used by those sections. ScheduleScreen gets a ScheduleViewModel
 * from the application's container, collects its ui flow and asks it to refresh once. The view
 * model and the collected state are handed to every section, so sections read values and send
 * edits through the same instance. The save button runs a three-value state (idle, busy, saved)
 * held in remembered state, which saveStateEffect advances from a coroutine.
 */
package com.ixmetra.app.schedule

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bedtime
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Coffee
import androidx.compose.material.icons.filled.Headset
import androidx.compose.material.icons.filled.Lightbulb
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.SettingsVoice
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material.icons.filled.WbTwilight
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel

import com.ixmetra.app.App
import com.ixmetra.app.core.ui.BirdColors

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun ScheduleScreen() {
    val ctx = LocalContext.current
    // Requires the application object to be App, because the cast throws otherwise.
    val container = (ctx.applicationContext as App).container
    // A new factory object is built on each recomposition, but viewModel only calls it when the
    // owner has no stored ScheduleViewModel yet. Passing applicationContext keeps the view model,
    // which can outlive the activity, off the activity context.
    val vm: ScheduleViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        // create ignores modelClass and always returns a ScheduleViewModel, so the generic cast
        // cannot be checked.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            ScheduleViewModel(container.settings, container.wordRepository, ctx.applicationContext) as T
    })
    // Sections receive the State object itself rather than its current value, so each one reads
    // the value where it is composed.
    val state = vm.ui.collectAsState()
    // The Unit key makes refresh run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refresh() }

    // Save button state machine
    val saveStateHolder = remember { mutableStateOf(SAVE_IDLE) }
    // The holder and the delegated var are the same state. The holder is kept so saveStateEffect
    // can write to it from the coroutine.
    var saveState by saveStateHolder
    // Coroutines launched here are cancelled when ScheduleScreen leaves composition.
    val scope = rememberCoroutineScope()

    Box(Modifier.fillMaxSize().background(BirdColors.bg)) {
        LazyColumn(
            Modifier.fillMaxSize(),
            // Extra bottom padding: the fixed save button overlays the bottom of the list.
            contentPadding = androidx.compose.foundation.layout.PaddingValues(
                start = 16.dp, end = 16.dp, top = 16.dp, bottom = 100.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // ScheduleSlotsItem and ScheduleDurationItem are called with vm and state, and their
            // results are then invoked with this item's scope.
            item { ScheduleSlotsItem(vm, state)(this) }
            item { ScheduleDurationItem(vm, state)(this) }
            item { RepeatItem(state, vm) }
            item { SentenceGapItem(state, vm, ctx) }
            // These two are called directly in the list scope, so they add their own items instead
            // of being wrapped in item.
            SpeedSection(vm, state)
            VolumeSection(vm, state)

            // Room under the fixed save button
            item { Spacer(Modifier.height(112.dp)) }
        }

        // ===== Save button — icon spins while saving =====
        Button(
            onClick = {
                if (saveState != SAVE_IDLE) return@Button
                saveState = SAVE_BUSY
                vm.saveStrategy()
                // The busy and saved phases are fixed timers started after saveStrategy is called.
                // They do not wait for the save to finish. Taps are ignored until saveState
                // returns to idle.
                scope.launch { saveStateEffect(saveStateHolder) }
            },
            modifier = Modifier
                .align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp).height(56.dp),
            shape = RoundedCornerShape(50),
            colors = ButtonDefaults.buttonColors(
                containerColor = if (saveState == SAVE_SAVED) BirdColors.primaryContainer else BirdColors.tealBtn,
                contentColor = if (saveState == SAVE_SAVED) BirdColors.onPrimaryContainer else Color.White,
            ),
        ) {
            // Picks one icon per save state, and any value other than busy or saved shows the save
            // icon.
            val icon = when (saveState) {
                SAVE_BUSY -> Icons.Filled.Sync
                SAVE_SAVED -> Icons.Filled.CheckCircle
                else -> Icons.Filled.Save
            }
            // The infinite transition is created only inside the busy branch. When the state
            // leaves busy, it drops out of composition and the angle falls back to 0. Each full
            // turn takes 800 ms, and linear easing keeps the speed even.
            val angle = if (saveState == SAVE_BUSY) {
                val spin by rememberInfiniteTransition(label = "spin").animateFloat(
                    0f, 360f, infiniteRepeatable(tween(800, easing = LinearEasing)), label = "spinAngle",
                )
                spin
            } else 0f
            val label = when (saveState) {
                SAVE_BUSY -> "保存中..."
                SAVE_SAVED -> "已保存"
                else -> "保存设置"
            }
            // The icon has no content description because the text beside it carries the state.
            Icon(icon, null, modifier = Modifier.size(20.dp).rotate(angle))
            Spacer(Modifier.width(8.dp))
            Text(label, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * IDLE and SAVED are internal and so visible across the module, while BUSY is private to this
 * file.
 */
internal const val SAVE_IDLE = 0
private const val SAVE_BUSY = 1
internal const val SAVE_SAVED = 2

/**
 * The clip comes before background so the fill is rounded. The padding comes after it so the inner
 * space stays inside the coloured area.
 */
@Composable
internal fun SectionCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(BirdColors.surfaceContainer)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) { content() }
}
/** Section header: icon + bold title. */
@Composable
internal fun SectionHeader(icon: ImageVector, title: String, modifier: Modifier = Modifier) {
    // The title takes all leftover width through weight, so any trailing content passed in the
    // modifier's row stays at the end.
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, contentDescription = null, tint = BirdColors.tealBtn, modifier = Modifier.size(20.dp))
        Spacer(Modifier.width(8.dp))
        Text(title, color = BirdColors.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f))
    }
}

/** Row with a 32dp icon chip, title + subtitle, and a switch. */
@Composable
internal fun SlotRow(icon: ImageVector, title: String, timeRange: String, checked: Boolean, onToggle: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The circle background is drawn at a fixed 32 dp while the icon is 18 dp, which leaves a
        // centred ring of colour.
        Box(modifier = Modifier.size(32.dp).background(BirdColors.secondaryContainer, CircleShape),
            contentAlignment = Alignment.Center) {
            Icon(icon, null, tint = BirdColors.onSecondaryContainer, modifier = Modifier.size(18.dp))
        }
        Spacer(Modifier.width(12.dp))
        // The weighted text column takes the remaining width, which keeps the switch pinned to the
        // right edge for any title length.
        Column(Modifier.weight(1f)) {
            Text(title, color = BirdColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(timeRange, color = BirdColors.inkSoft, fontSize = 12.sp)
        }
        Switch(checked, onToggle,
            colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = BirdColors.tealBtn))
    }
}

/** Segmented picker — equal-width pills. */
@Composable
internal fun SegPick(
    labels: List<String>, values: List<Int>, current: Int,
    containerColor: Color, contentColor: Color,
    onSelect: (Int) -> Unit,
) {
    // labels and values are parallel lists, so values needs at least as many entries as labels or
    // values[i] throws. The picker keeps no selection of its own, and the pill only moves after
    // the caller changes current. For example, labels ["1x","2x"], values [1,2] and current 2
    // highlight the second pill, and tapping the first calls onSelect(1).
    Row(
        Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        labels.forEachIndexed { i, label ->
            val isSel = values[i] == current
            val bg = if (isSel) containerColor else BirdColors.bg
            // weight(1f) gives every pill equal width. clip precedes background and clickable so
            // both the fill and the ripple are rounded, and padding follows clickable so the whole
            // pill responds to taps.
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(bg)
                    .clickable { onSelect(values[i]) }
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = if (isSel) contentColor else BirdColors.inkSoft,
                    fontSize = 14.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}
