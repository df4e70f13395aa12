/*
 * Builds the home screen from a HomeViewModel's UiState and routes every tap to one of the
 * navigation callbacks passed in. The screen collects the state once, refreshes data on lifecycle
 * start and advances the tip on resume, then fills a LazyColumn. The column holds a header, an
 * optional missed-playback banner, and then either the onboarding cards when state.bird is null or
 * the bird's progress, quick actions, tip, course, diary and article cards. Item wrapper classes
 * receive the State holder itself and read it in their own composition. Two local flags open the
 * health and hatch-date dialogs, which are drawn after the list. The private composables below
 * take plain values and callbacks; the header's menu flag is their only local state.
 */
package com.ixmetra.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.material.icons.filled.Alarm
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.EditNote
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixmetra.app.App
import com.ixmetra.app.core.domain.GoldenPeriodCalculator
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.CardSurface
import com.ixmetra.app.core.ui.HatchDateDialog
import com.ixmetra.app.core.ui.HealthStatusDialog
import com.ixmetra.app.core.ui.PrimaryButton
import com.ixmetra.app.core.ui.RoundIcon
import com.ixmetra.app.core.ui.SmallGhost
import com.ixmetra.app.core.ui.healthStatusColor
import com.ixmetra.app.core.ui.loadBirdPhoto
import java.io.File

/**
 * 主页。没有鸟时显示建档引导，有主鸟时显示今日进度、快捷入口、课程、最近日记和知识推荐。
 */
@Composable
fun HomeScreen(
    onNavigateFlock: () -> Unit,
    onNavigateBirdDetail: () -> Unit,
    onNavigateSpeak: () -> Unit,
    onNavigateSpeakLearned: () -> Unit,
    onNavigateLedger: () -> Unit,
    onNavigateCourse: () -> Unit,
    onNavigateCreateBird: () -> Unit,
    onNavigateRecordGuide: () -> Unit,
    onRecentArticleTap: (String) -> Unit,
    onNavigateArticles: () -> Unit,
    onNavigateReview: () -> Unit,
    onNavigateReminders: () -> Unit,
    onNavigateQuickTools: () -> Unit,
    onNavigateRecentDiaryDate: (String) -> Unit,
    onNavigateTodayDiary: () -> Unit,
    onNavigateGrowth: () -> Unit,
) {
    // The application context, not the composition's context, is handed to the view model; the
    // cast on the next line requires the application class to be App.
    val appCtx = LocalContext.current.applicationContext
    val container = (appCtx as App).container
    // The factory runs only when the current ViewModelStoreOwner has no HomeViewModel yet; later
    // compositions get the stored instance and the lambda is unused.
    val vm: HomeViewModel = viewModel(
        factory = object : ViewModelProvider.Factory {
            // The cast is unchecked because the factory ignores modelClass and returns a
            // HomeViewModel, which matches the single type requested here.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                HomeViewModel(container.wordRepository, container.settings, appCtx, container.articleRepository) as T
        },
    )
    // The State holder is kept alongside its value so the item wrappers can read value inside
    // their own item composition. state is the snapshot used by the rest of this function.
    val stateDelegate = vm.ui.collectAsState()
    val state = stateDelegate.value

    // 回到前台时刷新并探测服务器；每次 RESUMED 轮换一条小贴士
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner: if the owner changes, onDispose removes the old observer before a
    // new one is added.
    DisposableEffect(lifecycleOwner) {
        // A lifecycle that is already started replays ON_START and ON_RESUME to a newly added
        // observer, so the first composition also triggers refresh, checkHealth and
        // advanceOnResume.
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // ON_START comes each time the screen returns to the foreground, so data and
                // server status are reloaded then and not on every resume.
                Lifecycle.Event.ON_START -> { vm.refresh(); vm.checkHealth() }
                // ON_RESUME follows ON_START, so after a return from the background the tip
                // advances after the refresh was started.
                Lifecycle.Event.ON_RESUME -> vm.advanceOnResume()
                else -> {}
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer when this effect leaves composition stops events from reaching the
        // view model for a screen that is no longer shown.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Plain remember keeps these flags across recomposition but not across activity recreation, so
    // an open dialog closes after a configuration change.
    var showHealth by remember { mutableStateOf(false) }
    var showHatch by remember { mutableStateOf(false) }

    // The 96dp bottom padding lets the last card scroll clear of the bottom edge.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(BirdColors.bg),
        contentPadding = PaddingValues(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header is the first item in both branches; it hides the bird-specific parts itself
        // when state.bird is null.
        item {
            HomeHeader(
                state, onNavigateBirdDetail, onNavigateFlock, { vm.switchBird(it) },
                { showHealth = true }, { showHatch = true }, onNavigateCourse,
            )
        }
        // The banner item is added only when missedText is non-null, and tapping it opens the
        // reminder settings.
        state.missedText?.let { missed ->
            item {
                Text(
                    missed,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(BirdColors.redSoft)
                        .clickable(onClick = onNavigateReminders)
                        .padding(12.dp),
                    color = BirdColors.redDark,
                    fontSize = 13.sp,
                )
            }
        }
        // With no bird, only the onboarding cards follow the header; the bird-specific items, tip
        // and course cards are skipped entirely.
        if (state.bird == null) {
            // Each wrapper is built anew whenever the item composes; it only carries callbacks and
            // the State holder.
            item { EmptyHeroItem(onNavigateCreateBird).invoke(this) }
            item { StartStepsItem(onNavigateCreateBird, onNavigateRecordGuide, onNavigateLedger).invoke(this) }
            item { StartKnowledgeBlockItem(onRecentArticleTap, onNavigateArticles, stateDelegate).invoke(this) }
        } else {
            item {
                TodayProgressItem(
                    onNavigateLedger, onNavigateSpeak, onNavigateSpeakLearned, onNavigateReview, stateDelegate,
                ).invoke(this)
            }
            item {
                QuickActionsItem(
                    onNavigateCourse, onNavigateReminders, onNavigateQuickTools, onNavigateTodayDiary, stateDelegate,
                ).invoke(this)
            }
            // The tip text and number come from this snapshot, and "换一条" calls vm.nextTip so that
            // the next emitted state carries the new tip.
            item { TipCard(state.todayTipText, state.tipNumber) { vm.nextTip() } }
            // 有课程时课程卡在前；还没课程时先看最近日记
            if (state.hasCourse) {
                // Both branches add the same two items with the same arguments; hasCourse only
                // changes their order.
                item { CourseCardItem(onNavigateCourse, stateDelegate).invoke(this) }
                item { RecentBlockItem(onNavigateRecentDiaryDate, onNavigateGrowth, stateDelegate).invoke(this) }
            } else {
                item { RecentBlockItem(onNavigateRecentDiaryDate, onNavigateGrowth, stateDelegate).invoke(this) }
                item { CourseCardItem(onNavigateCourse, stateDelegate).invoke(this) }
            }
            // Articles come last in this branch; the no-bird branch shows them through
            // StartKnowledgeBlockItem instead.
            item { KnowledgeBlockItem(onRecentArticleTap, onNavigateArticles, stateDelegate).invoke(this) }
        }
    }

    // The dialogs sit outside the LazyColumn so they are drawn over the list and do not scroll
    // with it.
    if (showHealth) {
        // A null bird or a blank status both become "状态好"; for example, a status of " " is passed
        // as "状态好". A pick saves through the view model and then closes the dialog.
        HealthStatusDialog(
            currentStatus = state.bird?.healthStatus?.ifBlank { "状态好" } ?: "状态好",
            onSelect = { vm.setHealthStatus(it); showHealth = false },
            onDismiss = { showHealth = false },
        )
    }
    // Confirming saves the chosen date through vm.saveHatchDate before hiding the dialog;
    // dismissing saves nothing.
    if (showHatch) {
        HatchDateDialog(
            onConfirm = { vm.saveHatchDate(it); showHatch = false },
            onDismiss = { showHatch = false },
        )
    }
}

/** 顶部：鸟名与切换、服务器状态点、问候、日期、健康状态与出壳日期。 */
@Composable
private fun HomeHeader(
    state: HomeViewModel.UiState,
    onOpenBird: () -> Unit,
    onOpenFlock: () -> Unit,
    onSwitchBird: (Long) -> Unit,
    onHealthClick: () -> Unit,
    onHatchClick: () -> Unit,
    onNextLineClick: () -> Unit,
) {
    // Local to the header, so opening the menu recomposes only this part and leaves the view model
    // unchanged.
    var menuOpen by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The name and the switcher appear only when a bird exists; the status dot on the
            // right is shown in both cases.
            if (state.bird != null) {
                Text(
                    state.birdName,
                    modifier = Modifier.clickable(onClick = onOpenBird),
                    color = BirdColors.tealDeep,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.width(8.dp))
                Box {
                    Text(
                        "切换 ▾",
                        modifier = Modifier
                            .clip(RoundedCornerShape(50))
                            .background(BirdColors.tiffanyLight)
                            .clickable { menuOpen = true }
                            .padding(horizontal = 10.dp, vertical = 4.dp),
                        color = BirdColors.tealBtn,
                        fontSize = 12.sp,
                    )
                    DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
                        // The current bird gets a check mark; for example, with birdId 3 and birds
                        // 1 and 3, only bird 3 is shown as "✓ name". Each item closes the menu
                        // before switching.
                        state.birds.forEach { b ->
                            DropdownMenuItem(
                                text = { Text(if (b.id == state.birdId) "✓ ${b.name}" else b.name) },
                                onClick = { menuOpen = false; onSwitchBird(b.id) },
                            )
                        }
                        // "管理鸟群" is added after the bird entries, so it stays the last menu item.
                        DropdownMenuItem(text = { Text("管理鸟群") }, onClick = { menuOpen = false; onOpenFlock() })
                    }
                }
            }
            // The weighted spacer pushes the status dot and its label to the right edge even when
            // the name is absent.
            Spacer(Modifier.weight(1f))
            // 服务器状态点：null=探测中
            val dotColor = when (state.networkOk) {
                true -> BirdColors.netUp
                false -> BirdColors.netDown
                null -> BirdColors.outlineVariant
            }
            // The dot shows the three-valued networkOk: netUp for true, netDown for false and
            // outlineVariant for null.
            Box(Modifier.size(8.dp).clip(CircleShape).background(dotColor))
            Spacer(Modifier.width(4.dp))
            // The label follows the same three cases as the dot colour, so the two always agree.
            Text(
                when (state.networkOk) { true -> "在线"; false -> "离线"; null -> "连接中" },
                color = BirdColors.grayBlue,
                fontSize = 11.sp,
            )
        }
        Spacer(Modifier.height(8.dp))
        Text(state.greeting, color = BirdColors.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(state.dateLine, color = BirdColors.grayBlue, fontSize = 13.sp)
        // Inside this check, state.bird is used without ?. below because the compiler smart-casts
        // it to non-null.
        if (state.bird != null) {
            Text(
                state.nextLine,
                modifier = Modifier.clickable(onClick = onNextLineClick).padding(vertical = 4.dp),
                color = BirdColors.tealInk,
                fontSize = 13.sp,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Same blank fallback as the dialog default above, so the chip and the dialog show
                // the same status.
                val health = state.bird.healthStatus.ifBlank { "状态好" }
                HeaderChip("健康：$health", healthStatusColor(health), onHealthClick)
                // With hatchDate set, the chip reads "出壳 <date> · N 天" using ageDays; with null,
                // it reads "出壳日期未填". Either way a tap opens the hatch-date dialog.
                HeaderChip(
                    state.hatchDate?.let { "出壳 $it · ${state.ageDays} 天" } ?: "出壳日期未填",
                    BirdColors.amber, onHatchClick,
                )
                // Passing null for onClick leaves this chip without a click handler.
                HeaderChip("Lv${state.level} ${state.levelName} · ${state.trainingStatus}", BirdColors.tealBtn, null)
            }
        }
    }
}

/**
 * The clickable modifier is added only for a non-null onClick, so display-only chips do not react
 * to taps; maxLines = 1 keeps each chip on one line.
 */
@Composable
private fun HeaderChip(text: String, color: androidx.compose.ui.graphics.Color, onClick: (() -> Unit)?) {
    Text(
        text,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(BirdColors.surfaceContainerLow)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(horizontal = 10.dp, vertical = 5.dp),
        color = color,
        fontSize = 12.sp,
        maxLines = 1,
    )
}

/** 小贴士卡，“换一条”切到下一条。 */
@Composable
private fun TipCard(text: String, number: Int, onNext: () -> Unit) {
    // Shows the tip number in the heading and the tip text below it; "换一条" calls onNext.
    CardSurface(Modifier.fillMaxWidth(), cornerRadius = 16.dp) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("小贴士 #$number", color = BirdColors.amber, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.weight(1f))
                SmallGhost("换一条", onNext)
            }
            Spacer(Modifier.height(6.dp))
            Text(text, color = BirdColors.ink, fontSize = 15.sp)
        }
    }
}

/** 没有鸟时的欢迎卡。 */
@Composable
internal fun EmptyHero(onGoCreate: () -> Unit) {
    // The welcome card is shown only while no bird exists, and its button leads to bird creation.
    CardSurface(Modifier.fillMaxWidth(), cornerRadius = 24.dp) {
        Column(Modifier.padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("还没有鸟的档案", color = BirdColors.tealDeep, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text("先给你的鸟建个档，记下出壳日期，就能算出教话的黄金期。", color = BirdColors.grayBlue, fontSize = 14.sp)
            Spacer(Modifier.height(14.dp))
            PrimaryButton("给鸟建档", onGoCreate, Modifier.fillMaxWidth())
        }
    }
}

/** 新手三步：建档、录第一句、记账本。 */
@Composable
internal fun StartSteps(onGoCreate: () -> Unit, onGoRecordGuide: () -> Unit, onGoLedger: () -> Unit) {
    // The three steps are fixed rows numbered 1 to 3, each with its own callback.
    CardSurface(Modifier.fillMaxWidth(), cornerRadius = 16.dp) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("三步开始", color = BirdColors.tealDeep, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            StepRow(1, "给鸟建档", onGoCreate)
            StepRow(2, "录第一句话", onGoRecordGuide)
            StepRow(3, "打开成长账本", onGoLedger)
        }
    }
}

/**
 * The whole row is clickable, not just the label, and the number sits in a 28dp circle.
 */
@Composable
private fun StepRow(n: Int, label: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(28.dp).clip(CircleShape).background(BirdColors.tiffanyLight),
            contentAlignment = Alignment.Center,
        ) { Text("$n", color = BirdColors.tealBtn, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.width(12.dp))
        Text(label, modifier = Modifier.weight(1f), color = BirdColors.ink, fontSize = 15.sp)
        Text("›", color = BirdColors.grayBlue, fontSize = 18.sp)
    }
}

/** 推荐文章（最多 4 篇）。 */
@Composable
internal fun KnowledgeBlock(
    state: HomeViewModel.UiState,
    onOpenArticle: (String) -> Unit,
    onOpenArticles: () -> Unit,
) {
    CardSurface(Modifier.fillMaxWidth(), cornerRadius = 16.dp) {
        Column(Modifier.padding(16.dp)) {
            BlockTitle("养鸟知识", "更多", onOpenArticles)
            // No limit is applied here: each article in recommendArticles becomes one line,
            // truncated with an ellipsis, and a tap passes that article's id.
            state.recommendArticles.forEach { a ->
                Text(
                    a.title,
                    modifier = Modifier.fillMaxWidth().clickable { onOpenArticle(a.id) }.padding(vertical = 8.dp),
                    color = BirdColors.ink,
                    fontSize = 15.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * The title takes the remaining width, so the action text stays at the right end.
 */
@Composable
private fun BlockTitle(title: String, action: String, onAction: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(title, modifier = Modifier.weight(1f), color = BirdColors.tealDeep, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text(action, modifier = Modifier.clickable(onClick = onAction).padding(4.dp), color = BirdColors.tealBtn, fontSize = 13.sp)
    }
}

/**
 * 今日进度。今日状态与连续打卡进账本，录音数进句子库，开口数进已学会，分钟数进回顾。
 */
@Composable
internal fun TodayProgressBlock(
    state: HomeViewModel.UiState,
    onTodayClick: () -> Unit,
    onRecordedClick: () -> Unit,
    onSpokenClick: () -> Unit,
    onStreakClick: () -> Unit,
    onMinutesClick: () -> Unit,
) {
    CardSurface(Modifier.fillMaxWidth(), cornerRadius = 16.dp) {
        Column(Modifier.padding(16.dp)) {
            // The whole top row, holding today's status and the next play time, opens
            // onTodayClick.
            Row(Modifier.fillMaxWidth().clickable(onClick = onTodayClick), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("今日", color = BirdColors.grayBlue, fontSize = 13.sp)
                    Text(state.todayStatus, color = BirdColors.tealDeep, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
                Column(horizontalAlignment = Alignment.End) {
                    Text("下次播放", color = BirdColors.grayBlue, fontSize = 13.sp)
                    Text(state.nextTimeText, color = BirdColors.amber, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.height(12.dp))
            // The four cells share the width equally through weight in StatCell, and each has its
            // own callback.
            Row(Modifier.fillMaxWidth()) {
                StatCell("连续打卡", "${state.streakDays} 天", onStreakClick)
                StatCell("今日时长", "${state.todayMinutes} 分钟", onMinutesClick)
                StatCell("已录", "${state.recordedWords} 句", onRecordedClick)
                StatCell("会说", "${state.spokenWords} 句", onSpokenClick)
            }
        }
    }
}

/**
 * The RowScope receiver is needed for Modifier.weight, so this cell can only be placed inside a
 * Row.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.StatCell(label: String, value: String, onClick: () -> Unit) {
    Column(
        Modifier.weight(1f).clickable(onClick = onClick).padding(vertical = 4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(value, color = BirdColors.ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(label, color = BirdColors.grayBlue, fontSize = 11.sp)
    }
}

/** 快捷入口：课程、提醒、工具、写日记。 */
@Composable
internal fun QuickActions(
    hasCourse: Boolean,
    onGoCourse: () -> Unit,
    onGoReminders: () -> Unit,
    onGoQuickTools: () -> Unit,
    onWriteDiary: () -> Unit,
) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The course button calls onGoCourse in both cases; only its label changes with hasCourse.
        QuickAction(Icons.AutoMirrored.Filled.MenuBook, if (hasCourse) "今日课程" else "排课程", onGoCourse)
        QuickAction(Icons.Filled.Alarm, "训练提醒", onGoReminders)
        QuickAction(Icons.Filled.Build, "快捷工具", onGoQuickTools)
        QuickAction(Icons.Filled.EditNote, "写日记", onWriteDiary)
    }
}

/**
 * Like StatCell, this takes a RowScope receiver so the four buttons split the row evenly.
 */
@Composable
private fun androidx.compose.foundation.layout.RowScope.QuickAction(icon: ImageVector, label: String, onClick: () -> Unit) {
    Column(
        Modifier.weight(1f)
            .clip(RoundedCornerShape(16.dp))
            .background(BirdColors.cardBg)
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        RoundIcon(icon, size = 24.dp)
        Spacer(Modifier.height(6.dp))
        Text(label, color = BirdColors.ink, fontSize = 12.sp, maxLines = 1)
    }
}

/** 课程卡：今日课程句数、黄金期阶段；婴幼期显示当天重点。 */
@Composable
internal fun CourseCard(state: HomeViewModel.UiState, onGoCourse: () -> Unit) {
    // The whole card and the button at the bottom both call onGoCourse.
    CardSurface(Modifier.fillMaxWidth(), cornerRadius = 16.dp, onClick = onGoCourse) {
        Column(Modifier.padding(16.dp)) {
            Text(
                if (state.hasCourse) "今日课程 · ${state.courseCount} 句" else "还没有课程",
                color = BirdColors.tealDeep, fontSize = 17.sp, fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(4.dp))
            // The when covers every Stage value, so no else branch is needed. A null learnDays
            // shows as 0, for example "黄金期 · 已教 0 天".
            val stageLine = when (state.stage) {
                GoldenPeriodCalculator.Stage.GOLDEN -> "黄金期 · 已教 ${state.learnDays ?: 0} 天"
                GoldenPeriodCalculator.Stage.SLOW -> "慢速班 · 已教 ${state.learnDays ?: 0} 天"
                // Without a startTeachDate the line drops the expected start date and shows only
                // "还没到教语时间".
                GoldenPeriodCalculator.Stage.NOT_STARTED ->
                    state.startTeachDate?.let { "还没到教语时间，预计 $it 开始教" } ?: "还没到教语时间"
            }
            Text(stageLine, color = BirdColors.grayBlue, fontSize = 13.sp)
            // The infant-period hint appears only before teaching starts and only when infantDay
            // is non-null.
            if (state.stage == GoldenPeriodCalculator.Stage.NOT_STARTED && state.infantDay != null) {
                Text("婴幼期第 ${state.infantDay} 天：${state.infantAction}", color = BirdColors.amber, fontSize = 13.sp)
            }
            Spacer(Modifier.height(10.dp))
            // The button label follows hasCourse in the same way as the title above.
            SmallGhost(if (state.hasCourse) "去上课" else "去排课", onGoCourse)
        }
    }
}

/** 最近 3 条日记。 */
@Composable
internal fun RecentBlock(
    state: HomeViewModel.UiState,
    onOpenDayNote: (String) -> Unit,
    onGoDiary: () -> Unit,
) {
    CardSurface(Modifier.fillMaxWidth(), cornerRadius = 16.dp) {
        Column(Modifier.padding(16.dp)) {
            BlockTitle("最近日记", "全部", onGoDiary)
            // The placeholder is shown only for an empty list, and the forEach below then draws
            // nothing.
            if (state.recentNotes.isEmpty()) {
                Text(
                    "还没有日记，去记一笔",
                    modifier = Modifier.clickable(onClick = onGoDiary).padding(vertical = 8.dp),
                    color = BirdColors.grayBlue,
                    fontSize = 14.sp,
                )
            }
            state.recentNotes.forEach { n ->
                Row(
                    Modifier.fillMaxWidth().clickable { onOpenDayNote(n.date) }.padding(vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Any exception from loading the photo becomes null, so a missing or broken
                    // file hides the image but still draws the row.
                    val photo = n.photoPath?.let { runCatching { loadBirdPhoto(File(it)) }.getOrNull() }
                    if (photo != null) {
                        Image(
                            photo, contentDescription = null,
                            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)),
                            contentScale = ContentScale.Crop,
                        )
                        Spacer(Modifier.width(10.dp))
                    }
                    // The fixed 48dp width keeps the diary texts aligned whether or not a row has
                    // a photo.
                    Text(n.timeLabel, color = BirdColors.amber, fontSize = 12.sp, modifier = Modifier.width(48.dp))
                    Text(n.text, color = BirdColors.ink, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
        }
    }
}
