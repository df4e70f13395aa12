/*
 * Builds the growth screen: a LazyColumn whose items depend on the selected tab index, plus two
 * dialogs. A CheckinViewModel supplies the ui state, and the screen refreshes it once on entry.
 * Each new state value then re-reads three figures into local state: the check-in type per date,
 * play time over the last seven days and this month's new words. The tab index is handed with
 * onTabChange to the tab row. The undo set, the diary view and the dialog flags are plain
 * remembered state. The remaining composables are the cards and rows the tabs draw.
 */
package com.ixmetra.app.checkin

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoStories
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixmetra.app.App
import com.ixmetra.app.core.data.SettingsKeys
import com.ixmetra.app.core.data.Word
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.CardSurface
import java.time.LocalDate
import java.time.YearMonth
import kotlinx.coroutines.flow.map

/**
 * 成长页：账本(0) / 日记(1) / 回顾(2) / 进度(3) 四个 tab，共用一个 [CheckinViewModel]。
 * 切 tab 经 [onTabChange] 写回；升级入口走 [onUpgradePro]。
 */
@Composable
fun GrowthScreen(
    initialTab: Int,
    onTabChange: (Int) -> Unit,
    onOpenCourse: () -> Unit,
    onUpgradePro: () -> Unit,
    onGrantPro: () -> Unit,
    onOpenDayNote: (String) -> Unit,
    onWriteToday: () -> Unit,
    onOpenAchievements: () -> Unit,
    onOpenPoster: () -> Unit,
) {
    val ctx = LocalContext.current
    val container = (ctx.applicationContext as App).container
    // The view model is given the application context rather than the activity context. The
    // factory runs only when the owner has no CheckinViewModel yet.
    val vm: CheckinViewModel = viewModel(factory = object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            CheckinViewModel(container.wordRepository, container.settings, ctx.applicationContext) as T
    })
    val state = vm.ui.collectAsState()
    // 解锁状态只看本地缓存的解锁凭证（与设置页一致）
    val unlocked = remember { container.settings.flow.map { it[SettingsKeys.UNLOCK_TOKEN] != null } }
        .collectAsState(initial = false)
    // rememberSaveable keeps the chosen tab across configuration changes, and the remembered
    // values below do not. initialTab is read only when this state is first created.
    val tabState = rememberSaveable { mutableStateOf(initialTab) }
    // The string "write" selects the note list, and any other value shows the timeline instead.
    val diaryView = remember { mutableStateOf("write") }
    val checkinTypes = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    val weekPlayedMs = remember { mutableStateOf(0L) }
    val monthNewWords = remember { mutableStateOf(0) }
    val showMilestoneDialog = remember { mutableStateOf(false) }
    // 本页撤销过开口的词：这些词显示「补回」而不是「开口了」
    val undone = remember { mutableStateOf<Set<String>>(emptySet()) }

    // Keyed on Unit, so refresh runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.refresh() }
    // Each refreshed state re-reads the day types and the review numbers.
    LaunchedEffect(state.value) {
        // This effect restarts whenever the ui state changes to a non-equal value, cancelling the
        // previous run, so these reads follow every refresh.
        val repo = container.wordRepository
        // associate keeps the last check-in for each date, so repeated dates collapse to a single
        // type.
        checkinTypes.value = repo.allCheckins().associate { it.date to it.type }
        // minusDays(6) plus today gives a seven-day window, so on the 10th it starts on the 4th.
        // The dates are compared as strings, which orders correctly for the yyyy-MM-dd text that
        // LocalDate.toString produces.
        val weekStart = LocalDate.now().minusDays(6).toString()
        // Each durationMs is widened to Long before summing, so the total is not limited to the
        // Int range.
        weekPlayedMs.value = repo.allWordPlays().filter { it.date >= weekStart }.sumOf { it.durationMs.toLong() }
        val month = YearMonth.now().toString()
        // YearMonth.toString gives yyyy-MM, so this counts recorded words whose addedAt begins
        // with the current month. A null addedAt makes the comparison false, so that word is not
        // counted.
        monthNewWords.value = state.value.recorded.count { it.addedAt?.startsWith(month) == true }
    }

    LazyColumn(
        Modifier.fillMaxSize().background(BirdColors.bg),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item { TabRowItem(tabState, onTabChange)() }
        // Indexes 0, 1 and 2 each pick their own tab. Any other value, 3 included, falls to the
        // else branch.
        when (tabState.value) {
            0 -> {
                item { OverviewCardItem(state)() }
                item { CalendarCardItem(vm, onOpenDayNote, state, checkinTypes)() }
            }
            1 -> {
                item { with(GrowthScreenDiaryTabsItem(diaryView)) { invoke() } }
                if (diaryView.value == "write") {
                    item { with(GrowthScreenWriteCardItem(onWriteToday)) { invoke() } }
                    // Blank notes are left out, and associateBy keeps the last note when several
                    // share a date. The keys are then sorted with DescendingStringComparator.
                    val dates = state.value.notes.filter { it.noteText.isNotBlank() }
                        .associateBy { it.date }
                    items(dates.keys.sortedWith(DescendingStringComparator())) { date ->
                        NoteRow(date, dates.getValue(date).noteText) { onOpenDayNote(date) }
                    }
                } else {
                    item { TimelineCard(state.value.birdName, state.value.timeline, onOpenDayNote) }
                }
            }
            2 -> {
                item { GrowthStatsRowItem(weekPlayedMs, monthNewWords) }
                item { with(GrowthScreenPosterItem(onOpenPoster)) { invoke() } }
                item { EntryCard(Icons.Filled.EmojiEvents, "成就图鉴", "看看已经解锁的徽章", onOpenAchievements) }
                // This entry opens the local milestone dialog instead of calling a navigation
                // callback.
                item { EntryCard(Icons.Filled.Flag, "记录里程碑", "首次开口、学会第一词……") { showMilestoneDialog.value = true } }
            }
            else -> {
                item { EntryCard(Icons.Filled.AutoStories, "今日课程", "按计划学今天的句子", onOpenCourse) }
                // unlocked starts as false until the settings flow emits, so this card can appear
                // briefly before a stored unlock token is seen.
                if (!unlocked.value) item { LockCardItem(onUpgradePro)() }
                // The hint appears only when nothing has been recorded. The lock card above and
                // the upgrade bar below still depend only on the unlock flag.
                if (state.value.recorded.isEmpty()) {
                    item { Text("还没有录过的句子，录好后在这里记下它第一次开口。", color = BirdColors.inkSoft, fontSize = 14.sp) }
                }
                // Word ids serve as LazyColumn keys, so they must be unique, because LazyColumn
                // throws on duplicate keys. Undo adds the id to the local undone set and redo
                // removes it again, which is how SpokenRow knows to offer 补回.
                items(state.value.recorded, key = { it.id }) { w ->
                    SpokenRow(w, w.id in undone.value,
                        onMark = { vm.markSpoken(w) },
                        onUndo = { vm.undoSpoken(w); undone.value = undone.value + w.id },
                        onRedo = { vm.redoSpoken(w); undone.value = undone.value - w.id })
                }
                if (!unlocked.value) item { UpgradeBarItem(onUpgradePro)() }
            }
        }
    }

    if (showMilestoneDialog.value) {
        // confirmButton is empty, so the only built-in button is 取消. The content is given the view
        // model and the show flag.
        AlertDialog(
            onDismissRequest = { showMilestoneDialog.value = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showMilestoneDialog.value = false }) { Text("取消") } },
            title = { Text("记录里程碑", fontWeight = FontWeight.Bold) },
            text = { GrowthScreenMilestoneContent(vm, showMilestoneDialog) },
            shape = RoundedCornerShape(16.dp)
        )
    }
    // Shown while the ui state asks for it. Both the button and an outside dismissal call
    // dismissRelink.
    if (state.value.showRelinkDialog) {
        AlertDialog(
            onDismissRequest = { vm.dismissRelink() },
            confirmButton = { TextButton(onClick = { vm.dismissRelink() }) { Text("知道了") } },
            title = { Text("欢迎回来", fontWeight = FontWeight.Bold) },
            text = { Text("漏掉的 1–2 天今天补上了，连续打卡没有中断。") },
            shape = RoundedCornerShape(16.dp)
        )
    }
}

/** 分段 tab 中的一格，等分所在行。 */
@Composable
internal fun RowScope.GrowthTab(icon: ImageVector, label: String, selected: Boolean, onClick: () -> Unit) {
    // clip comes before background so the selected fill is rounded. clickable comes before padding
    // so the padded area also responds to taps.
    Row(
        Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
            .background(if (selected) BirdColors.cardBg else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, tint = if (selected) BirdColors.tealBtn else BirdColors.inkSoft, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(4.dp))
        Text(
            label,
            fontSize = 14.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            color = if (selected) BirdColors.tealInk else BirdColors.inkSoft
        )
    }
}

/** 回顾页的数字卡：标题、数值 + 单位、对比值。 */
@Composable
internal fun ReviewStatCard(
    icon: ImageVector,
    label: String,
    value: String,
    unit: String,
    delta: String,
    color: Color,
    deltaColor: Color,
    modifier: Modifier = Modifier,
) {
    CardSurface(modifier, cornerRadius = 20.dp) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text(label, color = BirdColors.inkSoft, fontSize = 13.sp)
            }
            Spacer(Modifier.height(8.dp))
            // Bottom alignment, with 4dp of bottom padding on the smaller unit text, keeps the
            // unit roughly level with the base of the large value.
            Row(verticalAlignment = Alignment.Bottom) {
                Text(value, color = BirdColors.ink, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(4.dp))
                Text(unit, color = BirdColors.inkSoft, fontSize = 12.sp, modifier = Modifier.padding(bottom = 4.dp))
            }
            Text(delta, color = deltaColor, fontSize = 12.sp)
        }
    }
}

/** 海报入口卡。 */
@Composable
internal fun PosterEntryCard(onClick: () -> Unit) =
    EntryCard(Icons.Filled.Image, "生成成长海报", "把养鸟天数、词汇和打卡做成一张图", onClick)

/** 写今日卡片的内容。 */
@Composable
internal fun WriteCardContent() {
    // This content has no click handling of its own. The container that hosts it decides what a
    // tap does.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Filled.EditNote, contentDescription = null, tint = BirdColors.tealBtn, modifier = Modifier.size(28.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("写今天的日记", color = BirdColors.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Text("记下心情、照片和它今天学的话", color = BirdColors.inkSoft, fontSize = 13.sp)
        }
        Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = BirdColors.grayBlue)
    }
}

/** 未解锁时的提示卡：免费版最多录 5 句，点按钮去升级。 */
@Composable
internal fun LockCard(onUpgradePro: () -> Unit) {
    // The whole card triggers onUpgradePro. The 去解锁 label is plain text with no separate handler.
    CardSurface(Modifier.fillMaxWidth(), cornerRadius = 20.dp, onClick = onUpgradePro) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Lock, contentDescription = null, tint = BirdColors.amber, modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("免费版最多录 5 句", color = BirdColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text("解锁后可录更多句子、看完整进度", color = BirdColors.inkSoft, fontSize = 13.sp)
            }
            Text("去解锁", color = BirdColors.tealBtn, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Shared layout for the entry cards on the review and progress tabs. The card is the tap target
 * and the chevron has no handler.
 */
@Composable
private fun EntryCard(icon: ImageVector, title: String, desc: String, onClick: () -> Unit) {
    CardSurface(Modifier.fillMaxWidth(), cornerRadius = 20.dp, onClick = onClick) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, tint = BirdColors.tealBtn, modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, color = BirdColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text(desc, color = BirdColors.inkSoft, fontSize = 13.sp)
            }
            Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = BirdColors.grayBlue)
        }
    }
}

@Composable
private fun NoteRow(date: String, text: String, onClick: () -> Unit) {
    CardSurface(Modifier.fillMaxWidth(), cornerRadius = 16.dp, onClick = onClick) {
        Column(Modifier.padding(16.dp)) {
            Text(dateFull(date), color = BirdColors.amber, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            // Only the first line of the note is shown, cut with an ellipsis. lineSequence always
            // yields at least one element, so first() does not throw even when the text starts
            // with a newline.
            Text(text.lineSequence().first(), color = BirdColors.ink, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/** 录过的一句：未开口可标记，已开口可撤销，撤销后可补回。 */
@Composable
private fun SpokenRow(w: Word, undone: Boolean, onMark: () -> Unit, onUndo: () -> Unit, onRedo: () -> Unit) {
    CardSurface(Modifier.fillMaxWidth(), cornerRadius = 16.dp) {
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(10.dp).clip(CircleShape).background(if (w.spoken) BirdColors.tealBtn else BirdColors.outlineVariant))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(w.text, color = BirdColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                // spokenAt is appended when it is present, and orEmpty keeps a missing value from
                // printing as the text null.
                Text(if (w.spoken) "已开口 ${w.spokenAt.orEmpty()}" else "还没开口", color = BirdColors.inkSoft, fontSize = 12.sp)
            }
            when {
                // spoken is checked before undone, so the undone flag matters only for words that
                // are not currently spoken. A word that is undone and then redone shows 撤销 again.
                w.spoken -> TextButton(onClick = onUndo) { Text("撤销", color = BirdColors.inkSoft) }
                undone -> TextButton(onClick = onRedo) { Text("补回", color = BirdColors.tealBtn) }
                else -> TextButton(onClick = onMark) { Text("开口了", color = BirdColors.tealBtn) }
            }
        }
    }
}
