/*
 * Shows a selectable list of the course's play words, with a select-all bar and a floating start
 * button, all driven by a CourseViewModel built from the app container. The screen reads
 * everything from the view model's ui flow: the course's playWords, the set of selected ids and an
 * optional switch hint. Taps on rows and on the select-all bar call toggleSelect and selectAll,
 * which update that flow and recompose the list. The start button passes onFinish to savePlan.
 * Private helpers draw the tri-state checkbox and each word card, pick an icon from a word's text
 * and turn a recorded length in milliseconds into a short label.
 */
package com.ixmetra.app.course

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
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
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel

import com.ixmetra.app.App
import com.ixmetra.app.core.data.Word
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.LessonNote

@Composable
fun CourseScreen(onFinish: () -> Unit = {}) {
    val ctx = LocalContext.current
    // The application object must be App; any other Application class makes this cast throw when
    // the screen is first composed.
    val container = (ctx.applicationContext as App).container
    // The factory runs only when no CourseViewModel exists yet for the current
    // ViewModelStoreOwner, so recompositions reuse the same instance and its selection.
    val vm: CourseViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because create returns a CourseViewModel whatever modelClass
            // is asked for; it holds only because this call site requests that type.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                CourseViewModel(container.wordRepository, container.settings, ctx.applicationContext) as T
        },
    )
    // Collecting here makes each new ui value recompose the screen, including the counts passed to
    // SelectAllBar.
    val ui by vm.ui.collectAsState()
    // Keyed on Unit, refresh runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refresh() }

    Box(modifier = Modifier.fillMaxSize().background(BirdColors.bg)) {
        // The 100 dp bottom padding leaves room for the floating button, which takes 56 dp plus 16
        // dp padding on each side, so the last row can scroll clear of it.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 100.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { LessonNote {} }
            item {
                // The click selects everything while any word is unselected and clears the
                // selection otherwise. With 2 of 4 selected it calls selectAll(true), and with 4
                // of 4 it calls selectAll(false). An empty course gives 0 < 0, so it calls
                // selectAll(false).
                SelectAllBar(
                    selectedCount = ui.selectedIds.size,
                    totalCount = ui.course.playWords.size,
                    onClick = { vm.selectAll(ui.selectedIds.size < ui.course.playWords.size) },
                )
            }
            // The hint row exists only while switchHint is non-null, so the items after it shift
            // down by one position when it appears.
            ui.switchHint?.let { hint ->
                item {
                    LessonNote {
                        Text(text = hint, color = BirdColors.tealDeep, fontSize = 14.sp)
                    }
                }
            }
            item {
                // All rows sit in one lazy item, so every word card is composed at once rather
                // than as it scrolls into view.
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    for (w in ui.course.playWords) {
                        // Selection is by id, so two words sharing an id would show and toggle
                        // together.
                        PlayRow(word = w, selected = w.id in ui.selectedIds, onClick = { vm.toggleSelect(w.id) })
                    }
                }
            }
        }
        // savePlan handles an empty course (onFinish) and an empty selection (a toast) itself.
        Button(
            onClick = { vm.savePlan(onFinish) },
            shape = RoundedCornerShape(50),
            colors = ButtonDefaults.buttonColors(
                containerColor = BirdColors.tealBtn,
                contentColor = Color.White,
                disabledContainerColor = BirdColors.tealBtnDisabled,
                disabledContentColor = Color.White,
            ),
            modifier = Modifier.align(Alignment.BottomCenter).fillMaxWidth().padding(16.dp).height(56.dp),
        ) {
            Text("开始", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun SelectAllBar(selectedCount: Int, totalCount: Int, onClick: () -> Unit) {
    // Maps the counts to the box's three looks. For example, 3 selected of 5 gives Indeterminate
    // and 5 of 5 gives On. A zero total is checked first, so an empty course stays Off.
    val state = when {
        totalCount == 0 || selectedCount == 0 -> ToggleableState.Off
        // Using >= rather than == keeps the box On even if selectedCount ever exceeds totalCount.
        selectedCount >= totalCount -> ToggleableState.On
        else -> ToggleableState.Indeterminate
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(BirdColors.surfaceContainerLow, RoundedCornerShape(8.dp))
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The box has its own clickable, and a tap on it is consumed there, so onClick fires once
        // rather than also through the row's clickable.
        SquareCheck(state = state, onClick = onClick)
        Spacer(Modifier.width(10.dp))
        Text("全选", color = BirdColors.ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.weight(1f))
        Text(
            text = "已选 $selectedCount 项",
            color = BirdColors.tealBtn,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .background(BirdColors.primaryFixed, RoundedCornerShape(50))
                .padding(horizontal = 10.dp, vertical = 4.dp),
        )
    }
}

@Composable
private fun SquareCheck(state: ToggleableState, onClick: () -> Unit) {
    // Indeterminate counts as checked for the fill and the border, so only the inner mark tells it
    // apart from On.
    val checked = state != ToggleableState.Off
    Box(
        modifier = Modifier
            .size(24.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(if (checked) BirdColors.tealBtn else Color.Transparent, RoundedCornerShape(4.dp))
            .border(
                width = 2.dp,
                color = if (checked) BirdColors.tealBtn else BirdColors.outlineVariant,
                shape = RoundedCornerShape(4.dp),
            )
            .clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) {
        when (state) {
            ToggleableState.On -> Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = "全选",
                modifier = Modifier.size(16.dp),
                tint = Color.White,
            )
            // A short white bar, instead of the check icon, marks a partial selection.
            ToggleableState.Indeterminate -> Box(
                modifier = Modifier.width(12.dp).height(2.dp)
                    .background(Color.White, RoundedCornerShape(1.dp)),
            )
            ToggleableState.Off -> Unit
        }
    }
}

@Composable
private fun PlayRow(word: Word, selected: Boolean, onClick: () -> Unit) {
    // The card's fill, border, icon disc, icon tint and radio dot all switch on the same selected
    // flag, so they must be changed together to keep the card consistent.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(2.dp, RoundedCornerShape(12.dp))
            .background(
                if (selected) BirdColors.tealBtn.copy(alpha = 0.05f) else BirdColors.cardBg,
                RoundedCornerShape(12.dp),
            )
            .border(
                width = 1.5.dp,
                color = if (selected) BirdColors.tealBtn else BirdColors.line,
                shape = RoundedCornerShape(12.dp),
            )
            .clickable { onClick() }
            .padding(horizontal = 14.dp, vertical = 14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(
                        if (selected) BirdColors.tealBtn else BirdColors.surfaceContainer,
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is chosen by wordIcon from the word's exact text.
                Icon(
                    imageVector = wordIcon(word.text),
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = if (selected) Color.White else BirdColors.tealBtn,
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(text = word.text, color = BirdColors.ink, style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(4.dp))
                // A null recorded length shows as zero seconds; see formatDuration.
                Text(text = formatDuration(word.recordDurationMs), color = BirdColors.inkSoft, fontSize = 12.sp)
            }
            Spacer(Modifier.width(10.dp))
            // Radio-style marker: an outlined empty circle when unselected, and a filled inner dot
            // on a card-coloured disc when selected.
            Box(
                modifier = Modifier
                    .size(24.dp)
                    .background(
                        if (selected) BirdColors.cardBg else Color.Transparent,
                        CircleShape,
                    )
                    .border(
                        width = 2.dp,
                        color = if (selected) BirdColors.tealBtn else BirdColors.outlineVariant,
                        shape = CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (selected) {
                    Box(modifier = Modifier.size(12.dp).background(BirdColors.tealBtn, CircleShape))
                }
            }
        }
    }
}

/**
 * Only an exact match of the whole text picks a special icon; any other text falls back to the
 * same icon as the first case.
 */
private fun wordIcon(text: String): ImageVector = when (text) {
    "你好" -> Icons.Filled.RecordVoiceOver
    "早上好" -> Icons.Filled.WbSunny
    "恭喜发财" -> Icons.Filled.Celebration
    "漂亮小鸟" -> Icons.Filled.Favorite
    else -> Icons.Filled.RecordVoiceOver
}

private fun formatDuration(ms: Int?): String {
    // Integer division drops the remainder, so 59,999 ms reads as 59 seconds, and a null length
    // reads as 0.
    val s = (ms ?: 0) / 1000
    // Below a minute the value shows as bare seconds with a suffix. From 60 seconds on it shows
    // minutes and zero-padded seconds, so 125,000 ms becomes 125 s and then "2:05".
    return if (s < 60) "${s}秒" else "%d:%02d".format(s / 60, s % 60)
}
