/*
 * Draws the achievement gallery pieces: a title block, a card with the unlocked count and a
 * progress bar, an entry card for the first-spoken memento, group headers with three-column grids
 * of cells, and a standalone detail screen. The list-level composables only render what the caller
 * passes in, including the unlocked count, which they never recount from the list. The detail
 * screen loads its own data: it reloads the whole achievement list through the app container and
 * picks the entry whose id matches.
 */
package com.ixmetra.app.achievement

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixmetra.app.App
import com.ixmetra.app.core.ui.BackBar
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.CardSurface

/**
 * Static heading and tagline that take no state, so this block never changes after it is first
 * composed.
 */
@Composable
internal fun AchievementIntro() {
    Column {
        Text("成就图鉴", color = BirdColors.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text("每一次训练、每一个新词，都会点亮一枚徽章。", color = BirdColors.inkSoft, fontSize = 14.sp)
    }
}

/** 已解锁数 / 总数 + 进度条。 */
@Composable
internal fun AchievementSummary(unlocked: Int, achievements: List<AchievementItem>) {
    CardSurface(Modifier.fillMaxWidth(), cornerRadius = 20.dp) {
        Column(Modifier.padding(16.dp)) {
            // The numerator is the caller's unlocked argument and the denominator is the list
            // size, so 3 with twelve items reads 已解锁 3 / 12.
            Text("已解锁 $unlocked / ${achievements.size}", color = BirdColors.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(10.dp))
            // Progress is unlocked divided by size as a Float, so 3 of 12 gives 0.25. An empty
            // list goes straight to 0f because Float division by zero would give NaN or Infinity.
            LinearProgressIndicator(
                progress = { if (achievements.isEmpty()) 0f else unlocked.toFloat() / achievements.size },
                modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp)),
                color = BirdColors.tealBtn,
                trackColor = BirdColors.surfaceContainerHigh,
            )
        }
    }
}

/** 首次开口入口：点开生成首句纪念卡。 */
@Composable
internal fun FirstSpokenHint(onClick: () -> Unit) {
    // The whole card is the tap target. The chevron at the end has no handler of its own.
    CardSurface(Modifier.fillMaxWidth(), cornerRadius = 20.dp, onClick = onClick) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.RecordVoiceOver, contentDescription = null, tint = BirdColors.tealBtn, modifier = Modifier.size(24.dp))
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("首句纪念卡", color = BirdColors.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                Text("它第一次开口了，做一张卡留作纪念", color = BirdColors.inkSoft, fontSize = 13.sp)
            }
            Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = BirdColors.grayBlue)
        }
    }
}

@Composable
internal fun AchievementGroupHeader(group: String, unlocked: Int, items: List<AchievementItem>) {
    // Only the size of items is used here and the unlocked figure is taken as given, so 2 with
    // five items shows 2/5.
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(group, modifier = Modifier.weight(1f), color = BirdColors.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        Text("$unlocked/${items.size}", color = BirdColors.inkSoft, fontSize = 13.sp)
    }
}

/** 每行三格；末行不足三格时用空位补齐，保持格宽一致。 */
@Composable
internal fun AchievementGroupCells(items: List<AchievementItem>, onOpenDetail: (String) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // chunked(3) splits the list into rows of at most three, so seven items become rows of 3,
        // 3 and 1. An empty list draws no rows at all.
        items.chunked(3).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Every cell gets weight 1f, so the three slots share what is left of the row
                // after the 10dp gaps equally.
                row.forEach { AchievementCell(it, onOpenDetail, Modifier.weight(1f)) }
                // For a last row holding one item this adds two weighted spacers, which keeps that
                // cell at one third of the width.
                repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** 成就详情：大图标、标题、说明、达成条件与解锁状态。 */
@Composable
fun AchievementDetailScreen(id: String, onBack: () -> Unit) {
    // Gets the dependency container from the App application object. The cast throws if the
    // application class is anything else.
    val container = (LocalContext.current.applicationContext as App).container
    // Stays null until loading finishes. It also stays null when loading throws or no achievement
    // has this id, and then only the back bar is drawn.
    var item by remember { mutableStateOf<AchievementItem?>(null) }
    // Keyed on id, so opening another achievement cancels the running load and starts a new one.
    LaunchedEffect(id) {
        // runCatching turns any exception thrown while loading into null instead of letting it
        // reach the composition.
        item = runCatching {
            loadAchievementList(container.wordRepository, container.database.achievementDao()).firstOrNull { it.id == id }
        }.getOrNull()
    }
    Column(Modifier.fillMaxSize().background(BirdColors.bg)) {
        BackBar(onBack)
        // Returns from the Column lambda only, so the back bar composed just above stays on screen
        // while nothing else is added.
        val a = item ?: return@Column
        Column(
            Modifier.fillMaxWidth().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // A collected achievement shows its own icon on the primary container colour. A locked
            // one shows a lock on the outline colour, so its real icon is not drawn until it is
            // unlocked.
            Box(
                Modifier.size(96.dp).clip(CircleShape)
                    .background(if (a.collected) BirdColors.primaryContainer else BirdColors.outlineVariant),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    if (a.collected) iconFor(a.icon) else Icons.Filled.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = if (a.collected) BirdColors.onPrimaryContainer else BirdColors.inkSoft,
                )
            }
            Spacer(Modifier.height(16.dp))
            Text(a.title, color = BirdColors.ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(6.dp))
            Text(a.desc, color = BirdColors.inkSoft, fontSize = 15.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(20.dp))
            CardSurface(Modifier.fillMaxWidth(), cornerRadius = 16.dp) {
                Column(Modifier.padding(16.dp)) {
                    Text("达成条件：${a.condition}", color = BirdColors.ink, fontSize = 15.sp)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        when {
                            // The order of cases matters. A locked item reads 未解锁 even if it
                            // carries a date, and a collected item without collectedDate falls
                            // back to plain 已解锁.
                            !a.collected -> "未解锁"
                            a.collectedDate != null -> "已解锁 · ${a.collectedDate}"
                            else -> "已解锁"
                        },
                        color = if (a.collected) BirdColors.tealBtn else BirdColors.inkSoft,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }
}
