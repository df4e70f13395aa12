/*
 * Shows the achievement gallery. On first composition it loads achievement rows from the database
 * and recomputes the unlock state of the word_ and train_ entries from word repository counts. The
 * same effect also finds the earliest spoken word for the first-spoken card. The resulting list
 * drives one lazy column: an intro, a summary, an optional first-spoken hint, then a header and a
 * cell grid for each group. The dialog sits outside the layout box and appears only while its flag
 * is set and a first-spoken pair exists.
 */
package com.ixmetra.app.achievement

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MenuBook
import androidx.compose.material.icons.filled.MilitaryTech
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Icon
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixmetra.app.App
import com.ixmetra.app.core.data.AchievementDao
import com.ixmetra.app.core.data.WordRepository
import com.ixmetra.app.core.ui.BackBar
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.growth.FirstSpokenCardDialog

/**
 * 成就图鉴：顶部概览 + 首次开口卡片 + 按分组排列的成就格。
 */
@Composable
fun AchievementScreen(onBack: () -> Unit, onOpenDetail: (String) -> Unit) {
    // The cast assumes the application class is App; any other application class throws
    // ClassCastException here.
    val container = (LocalContext.current.applicationContext as App).container
    // null = 加载中
    var list by remember { mutableStateOf<List<AchievementItem>?>(null) }
    // Holds the earliest spoken word's text paired with its spokenAt value; it stays null while
    // loading and when no word has been spoken.
    var firstSpoken by remember { mutableStateOf<Pair<String, String>?>(null) }
    var showFirstSpokenDialog by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once when the screen enters composition and not on recomposition;
    // the list does not refresh while the screen stays open.
    LaunchedEffect(Unit) {
        val repo = container.wordRepository
        // Any exception from the load leaves list null, which the rest of the screen treats
        // exactly like the loading state.
        list = runCatching { loadAchievementList(repo, container.database.achievementDao()) }.getOrNull()
        val all = repo.getAllWords()
        // Only words that are marked spoken and have a non-blank spokenAt are kept. The minimum is
        // taken by plain string comparison of spokenAt, so the result is the earliest only if
        // those strings sort chronologically.
        val first = all.filter { it.spoken && !it.spokenAt.isNullOrBlank() }
            .minByOrNull { it.spokenAt ?: "" }
        // The non-null assertion holds because the filter above dropped null and blank spokenAt
        // values.
        firstSpoken = first?.let { it.text to it.spokenAt!! }
    }
    // While loading or after a failed load this is empty, so the summary shows zero unlocked and
    // no groups are listed.
    val achievements = list.orEmpty()
    val unlocked = achievements.count { it.collected }

    Box(modifier = Modifier.fillMaxSize().background(BirdColors.bg)) {
        Column(Modifier.fillMaxSize()) {
            BackBar(onBack)
            LazyColumn(
                Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                item { AchievementIntro() }
                item { AchievementSummary(unlocked = unlocked, achievements = achievements) }
                if (firstSpoken != null) {
                    // 点开后弹出首次开口卡片
                    item {
                        FirstSpokenHint(onClick = { showFirstSpokenDialog = true })
                    }
                }
                // groupBy keeps groups in order of their first appearance and items in DAO order,
                // so the DAO's ordering decides the screen layout.
                achievements.groupBy { it.group }.forEach { (group, items) ->
                    item {
                        AchievementGroupHeader(
                            group = group,
                            unlocked = items.count { it.collected },
                            items = items,
                        )
                    }
                    item {
                        AchievementGroupCells(items = items, onOpenDetail = onOpenDetail)
                    }
                }
            }
        }
    }

    // The checks here and the assertions below are needed because firstSpoken is a delegated
    // property, which Kotlin cannot smart-cast.
    if (showFirstSpokenDialog && firstSpoken != null) {
        FirstSpokenCardDialog(
            sentence = firstSpoken!!.first,
            spokenAt = firstSpoken!!.second,
            onDismiss = { showFirstSpokenDialog = false },
        )
    }
}

/** 单个成就格：图标 + 标题 + 解锁条件；未解锁显示锁。 */
@Composable
internal fun AchievementCell(
    item: AchievementItem,
    onClick: (String) -> Unit,
    modifier: Modifier,
) {
    // One shape is shared by clip and border so the fill, ripple and outline all follow the same
    // rounded corners.
    val cellShape = RoundedCornerShape(14.dp)
    // Locked cells get a transparent border instead of no border, so both states keep the same 1dp
    // outer size.
    val bg = if (item.collected) BirdColors.cardBg else BirdColors.surfaceContainer
    // Clip comes before background and clickable so the fill and ripple stay inside the rounded
    // shape; padding comes last, so the whole cell is tappable.
    val finalModifier = modifier
        .clip(cellShape)
        .background(bg)
        .border(1.dp, if (item.collected) BirdColors.line else Color.Transparent, cellShape)
        .clickable { onClick(item.id) }
        .padding(horizontal = 4.dp, vertical = 12.dp)
    Column(
        modifier = finalModifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(if (item.collected) BirdColors.primaryContainer else BirdColors.outlineVariant),
            contentAlignment = Alignment.Center,
        ) {
            // A locked cell always shows the lock and ignores item.icon; only unlocked cells go
            // through iconFor.
            Icon(
                imageVector = if (item.collected) iconFor(item.icon) else Icons.Filled.Lock,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = if (item.collected) BirdColors.onPrimaryContainer else BirdColors.inkSoft,
            )
            // train_50 格子右上角挂一个红色小圆点
            if (item.id == "train_50") {
                // The dot is aligned to the top-right of the 48dp circle and drawn whether or not
                // the item is collected. Its cardBg ring separates it from the circle behind it.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .size(12.dp)
                        .clip(CircleShape)
                        .background(BirdColors.red)
                        .border(2.dp, BirdColors.cardBg, CircleShape),
                )
            }
        }
        Spacer(Modifier.height(6.dp))
        // With maxLines set to 1 and the default overflow, longer titles are clipped rather than
        // wrapped.
        Text(
            text = item.title,
            color = if (item.collected) BirdColors.ink else BirdColors.inkSoft,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
        Spacer(Modifier.height(2.dp))
        Text(
            text = item.condition,
            color = BirdColors.inkSoft,
            fontSize = 10.sp,
            textAlign = TextAlign.Center,
            maxLines = 1,
        )
    }
}

/**
 * 把数据库里的成就映射为 UI [AchievementItem]，并用真实数据覆盖解锁态。
 *
 * 解锁条件：
 * - word_1 / word_10 / word_50 / word_100：已录制的单词数达到阈值
 * - train_1 / train_10 / train_50 / train_100 / train_500：累计练习次数达到阈值
 * - 其余：保留数据库里的解锁态
 */
internal suspend fun loadAchievementList(
    wordRepo: WordRepository,
    achievementDao: AchievementDao,
): List<AchievementItem> {
    // Every entry returned by allWordPlays counts as one practice, so replaying the same word
    // raises the count each time.
    val trainCount = wordRepo.allWordPlays().size
    val wordCount = wordRepo.recordedCount()
    // Each listed id is unlocked by comparing a live count with its threshold, regardless of the
    // stored flag. For example, wordCount 12 unlocks word_1 and word_10 but not word_50. The date
    // always comes from the entity, even when the computed state differs from the stored one.
    return achievementDao.getAll().map { entity ->
        val (collected, date) = when (entity.id) {
            "word_1" -> (wordCount >= 1) to entity.collectedDate
            "word_10" -> (wordCount >= 10) to entity.collectedDate
            "word_50" -> (wordCount >= 50) to entity.collectedDate
            "word_100" -> (wordCount >= 100) to entity.collectedDate
            "train_1" -> (trainCount >= 1) to entity.collectedDate
            "train_10" -> (trainCount >= 10) to entity.collectedDate
            "train_50" -> (trainCount >= 50) to entity.collectedDate
            "train_100" -> (trainCount >= 100) to entity.collectedDate
            "train_500" -> (trainCount >= 500) to entity.collectedDate
            else -> entity.collected to entity.collectedDate
        }
        // The arguments are positional, so their order must match the AchievementItem
        // constructor's parameter order.
        AchievementItem(entity.id, entity.title, entity.desc, entity.icon, entity.group, entity.condition, collected, date)
    }
}

/** DB 里存的图标 id → 应用内 Material 图标。 */
internal fun iconFor(name: String): ImageVector = when (name) {
    "local_fire_department" -> Icons.Filled.LocalFireDepartment
    "menu_book" -> Icons.Filled.MenuBook
    "military_tech" -> Icons.Filled.MilitaryTech
    "emoji_events" -> Icons.Filled.EmojiEvents
    "record_voice_over" -> Icons.Filled.RecordVoiceOver
    "school" -> Icons.Filled.School
    "workspace_premium" -> Icons.Filled.WorkspacePremium
    else -> Icons.Filled.WorkspacePremium
}
