/*
 * Shows the sentence library as a pull-to-refresh list, filtered on screen by the selected tab,
 * with a floating button in the corner. RecordViewModel is created through a factory from the App
 * container's wordRepository and the application context. Its ui flow is collected into Compose
 * state, and refresh is called each time the screen reaches RESUMED. WordRow draws one sentence
 * card and passes play, open, re-record, delete and favorite actions back through callbacks. It
 * holds only the open state of its own menu.
 */
package com.ixmetra.app.record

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
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixmetra.app.App
import com.ixmetra.app.core.data.Word
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.BirdTypography

/**
 * Tab labels. They are matched as literal strings against initialFilter and in the when that
 * filters the list, so renaming one means updating both places. The first entry is the default tab
 * and is what the else branch shows.
 */
internal val FILTERS = listOf("全部句子", "我的录音", "预设句子", "收藏", "已学会")

/** 预设行（无录音）显示的模拟时长（秒） */
private val PRESET_MOCK_SECS = listOf(4, 2, 1, 5, 3)

/**
 * 句子库。
 *
 * @param initialFilter 打开时选中的筛选 Tab；不在 FILTERS 中时用第一个
 */
@Composable
fun RecordScreen(
    onPracticeClick: () -> Unit = {},
    onRerecord: (Word) -> Unit = {},
    onRecordClick: () -> Unit = {},
    onOpenDetail: (Word) -> Unit = {},
    initialFilter: String? = null,
) {
    // The cast throws ClassCastException if the application class is not App.
    val appCtx = LocalContext.current.applicationContext
    val app = appCtx as App
    val container = app.container
    // The factory runs only when no RecordViewModel is already stored for this owner, so container
    // and appCtx are captured at first creation.
    val recordVm: RecordViewModel =
        viewModel(
            factory = object : ViewModelProvider.Factory {
                // The unchecked cast holds because this factory returns a RecordViewModel whatever
                // modelClass is requested.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T =
                    RecordViewModel(container.wordRepository, appCtx) as T
            },
        )
    // The State object is kept as well as the delegated value because WordItem receives uiState
    // itself.
    val uiState = recordVm.ui.collectAsState()
    val ui by uiState

    // 回到前台（RESUMED）时刷新列表
    val lifecycleOwner = LocalLifecycleOwner.current
    // repeatOnLifecycle runs the block each time the lifecycle enters RESUMED and cancels it when
    // the lifecycle drops below that state. This means refresh runs on first display and again on
    // every return to the foreground.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            recordVm.refresh()
        }
    }

    // remember has no key, so a different initialFilter passed after the first composition is
    // ignored. For example, "收藏" opens on favorites, while null or an unknown label falls back to
    // "全部句子".
    val filter = remember {
        mutableStateOf(initialFilter?.takeIf { it in FILTERS } ?: FILTERS.first())
    }
    // Recomputed on every recomposition. "我的录音" and "预设句子" split the list on recordPath, so each
    // word appears in exactly one of them. Favorite and spoken words can appear in several tabs.
    val words = when (filter.value) {
        "我的录音" -> ui.words.filter { it.recordPath != null }
        "预设句子" -> ui.words.filter { it.recordPath == null }
        "收藏" -> ui.words.filter { it.favorite }
        "已学会" -> ui.words.filter { it.spoken }
        else -> ui.words
    }

    Box(Modifier.fillMaxSize()) {
        // The spinner follows ui.refreshing. A pull gesture calls pullRefresh, while the RESUMED
        // effect calls refresh.
        PullToRefreshBox(
            isRefreshing = ui.refreshing,
            onRefresh = { recordVm.pullRefresh() },
            modifier = Modifier
                .fillMaxSize()
                .background(BirdColors.bg),
        ) {
            // The 96dp bottom padding is larger than the 56dp button plus its 24dp margin (80dp),
            // so the last card can scroll clear of the button.
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 96.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // 顶部说明
                item {
                    Column(Modifier.padding(horizontal = 4.dp, vertical = 8.dp)) {
                        Text(
                            "点击句子进入句子详情，设置为口头禅、听回放或对照逐词评分。口头禅会显示在主页，最多 5 句。",
                            color = BirdColors.onSurfaceVariant,
                            style = BirdTypography.textLead,
                        )
                    }
                }
                // chips
                item { FilterRow(filter) }
                // Only the list area is replaced by the hint. The header and filter chips stay
                // visible so the user can switch tabs.
                if (words.isEmpty()) {
                    item { EmptyHint(filter) }
                }
                // i is the position within the filtered list, not within ui.words. LazyColumn
                // requires unique keys, so two words with the same id would fail at layout.
                words.forEachIndexed { i, w ->
                    item(key = w.id) {
                        WordItem(w, i, recordVm, onOpenDetail, onRerecord, uiState)
                    }
                }
            }
        }

        // 右下角 FAB：还没有录音时进入录音，否则进入温习
        Box(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 24.dp, bottom = 24.dp)
                .size(56.dp)
                .clip(CircleShape)
                .background(BirdColors.tealBtn)
                .clickable {
                    // ui is read from the latest composition. With no recordings the button starts
                    // recording, otherwise it opens practice.
                    if (ui.recordedCount == 0) onRecordClick() else onPracticeClick()
                },
            contentAlignment = Alignment.Center,
        ) {
            Icon(Icons.Filled.Add, contentDescription = "添加句子", modifier = Modifier.size(24.dp), tint = Color.White)
        }
    }
}

/**
 * One card per sentence. index is used only to pick a placeholder duration for rows without a
 * recording, and every action is forwarded to the caller.
 */
@Composable
internal fun WordRow(
    word: Word,
    index: Int,
    playing: Boolean,
    onPlay: () -> Unit,
    onClick: () -> Unit,
    onRerecord: (Word) -> Unit,
    onDeleteRecording: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    val recorded = word.recordPath != null
    // Menu state is per row and survives recomposition. Each menu item closes the menu before
    // calling its callback.
    var menuOpen by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(BirdColors.cardBg)
            .border(1.dp, BirdColors.tealBtn.copy(alpha = 0.05f), RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The play circle has its own clickable, so tapping it consumes the touch and does not
        // trigger the card's onClick.
        Box(
            Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(if (playing) BirdColors.primaryContainer else BirdColors.surfaceContainerHigh)
                .clickable { onPlay() },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.PlayArrow,
                contentDescription = "播放",
                modifier = Modifier.size(20.dp),
                tint = if (playing) BirdColors.onPrimaryContainer else BirdColors.tealBtn,
            )
        }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the width left over, which keeps the menu button at the
        // end of the row. Long text is cut to a single line.
        Column(Modifier.weight(1f)) {
            Text(
                word.text,
                color = BirdColors.ink,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Rows without a recording cycle through PRESET_MOCK_SECS by index. For example,
                // index 7 gives 7 % 5 = 2, which maps to 1 second and shows "0:01".
                Text(
                    if (recorded) {
                        formatDuration(word.recordDurationMs)
                    } else {
                        "0:%02d".format(PRESET_MOCK_SECS[index % PRESET_MOCK_SECS.size])
                    },
                    color = BirdColors.inkSoft,
                    fontSize = 12.sp,
                )
                Spacer(Modifier.width(6.dp))
                Box(Modifier.size(4.dp).clip(CircleShape).background(BirdColors.outlineVariant))
                Spacer(Modifier.width(6.dp))
                Text(
                    if (recorded) "已录音" else "预设",
                    color = if (recorded) BirdColors.amber else BirdColors.inkSoft,
                    fontSize = 12.sp,
                )
            }
        }
        Box {
            Box(
                Modifier
                    .size(32.dp)
                    .clip(CircleShape)
                    .clickable { menuOpen = true },
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Filled.MoreVert, contentDescription = "句子菜单", modifier = Modifier.size(20.dp), tint = BirdColors.inkSoft)
            }
            // The menu anchors to the enclosing Box, so it opens next to the menu button rather
            // than at the card's edge.
            DropdownMenu(
                expanded = menuOpen,
                onDismissRequest = { menuOpen = false },
            ) {
                DropdownMenuItem(
                    text = { Text(if (recorded) "重新录音" else "录音", color = BirdColors.onSurface, style = BirdTypography.textStandard) },
                    onClick = {
                        menuOpen = false
                        onRerecord(word)
                    },
                )
                DropdownMenuItem(
                    text = {
                        Text(
                            if (word.favorite) "取消收藏" else "收藏",
                            color = BirdColors.onSurface,
                            style = BirdTypography.textStandard,
                        )
                    },
                    onClick = {
                        menuOpen = false
                        onToggleFavorite()
                    },
                )
                // Deletion is offered only when recordPath is set.
                if (recorded) {
                    DropdownMenuItem(
                        text = { Text("删除录音", color = BirdColors.error, style = BirdTypography.textStandard) },
                        onClick = {
                            menuOpen = false
                            onDeleteRecording()
                        },
                    )
                }
            }
        }
    }
}

/** 毫秒时长格式化为 m:ss，为空时按 0 处理 */
private fun formatDuration(ms: Int?): String {
    // Integer division truncates, so 125999 ms becomes 125 s and then "2:05", and null gives
    // "0:00". Minutes are not wrapped into hours, so 3,600,000 ms shows "60:00".
    val totalSecs = (ms ?: 0) / 1000
    return "%d:%02d".format(totalSecs / 60, totalSecs % 60)
}
