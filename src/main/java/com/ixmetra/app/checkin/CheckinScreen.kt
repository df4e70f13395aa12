/*
 * Draws the check-in screen's cards: a training overview with three stat tiles, a Sunday-first
 * month calendar that marks each day's check-in status, a legend, and a vertical growth timeline.
 * CalendarCard reads the month and learned days from CheckinViewModel.UiState. It also reads a
 * date-to-type map and hands each date to DayCell, which picks the fill, text colour and badges.
 * Month arrows call vm.changeMonth, and day taps pass the ISO yyyy-MM-dd string from
 * LocalDate.toString to onDayClick. TimelineCard turns each TimelineItem into a TimelineRow,
 * choosing its icon, a rotating dot colour and a generated description.
 */
package com.ixmetra.app.checkin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Celebration
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.FlightTakeoff
import androidx.compose.material.icons.filled.MilitaryTech
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.CardSurface
import com.ixmetra.app.core.ui.cardGlow
import com.ixmetra.app.core.ui.loadBirdPhoto

import java.io.File
import java.time.LocalDate

/**
 * File-local colours: ErrorRed tints the mute icon for void days, and the three Stat colours tint
 * the overview numbers.
 */
private val ErrorRed = Color(0xFFBA1A1A)
private val StatGreen = Color(0xFFB1F0CE)
private val StatApricot = Color(0xFFFFDCBD)
private val StatSage = Color(0xFFE1E6C2)

@Composable
fun OverviewCard(streak: Int, learnedDays: Int, totalMs: Long) {
    // The card draws its shadow, clips to the 24dp rounded shape, then fills; the glow circles
    // below are offset past the corners, and this clip trims them to partial arcs.
    Box(
        Modifier
            .fillMaxWidth()
            .shadow(6.dp, RoundedCornerShape(24.dp), ambientColor = cardGlow, spotColor = cardGlow)
            .clip(RoundedCornerShape(24.dp))
            .background(BirdColors.primaryContainer)
    ) {
        // Pushed 30dp right and 26dp up from the top-right corner, so most of this 100dp glow lies
        // outside the card and only its lower-left part shows.
        GlowCircle(
            color = BirdColors.tealBtn.copy(alpha = 0.20f),
            sizeDp = 100,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(30.dp, (-26).dp)
        )
        GlowCircle(
            color = BirdColors.tealBtn.copy(alpha = 0.20f),
            sizeDp = 80,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .offset((-28).dp, 26.dp)
        )
        // Header row with title and badge, then a row of three equal-width stat tiles.
        Column(Modifier.padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Weight 1f lets the title take all width not used by the 36dp badge, pushing the
                // badge to the right edge.
                Text(
                    "训练总览",
                    modifier = Modifier.weight(1f),
                    color = BirdColors.primaryFixedDim,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                Box(
                    Modifier
                        .size(36.dp)
                        .clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.10f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Icons.Filled.MilitaryTech,
                        contentDescription = null,
                        modifier = Modifier.size(18.dp),
                        tint = BirdColors.primaryFixedDim
                    )
                }
            }
            Spacer(Modifier.height(8.dp))
            // Top alignment keeps the tiles level at their tops if one label wraps differently.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OverviewStat(learnedDays.toString(), "学习天数\n(天)", StatGreen, Modifier.weight(1f))
                OverviewStat(streak.toString(), "连续打卡\n(天)", StatApricot, Modifier.weight(1f))
                // Total time is shown in hours via hoursText, so zero or negative totals show a
                // dash instead of 0.0.
                OverviewStat(hoursText(totalMs), "累计时长\n(小时)", StatSage, Modifier.weight(1f))
            }
        }
    }
}

/**
 * The caller supplies the weight, so the three tiles split the row evenly; labels carry an
 * embedded newline to put the unit on a second centred line.
 */
@Composable
private fun OverviewStat(value: String, label: String, color: Color, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White.copy(alpha = 0.10f))
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(value, color = color, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(2.dp))
        Text(
            label,
            color = Color.White.copy(alpha = 0.8f),
            fontSize = 12.sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Fills a square box with a radial gradient from the given colour to fully transparent.
 */
@Composable
fun GlowCircle(color: Color, sizeDp: Int, modifier: Modifier = Modifier) {
    val density = LocalDensity.current
    // The radius is half the box side, so the fade reaches zero exactly at the box edge; the
    // integer division drops odd remainders, e.g. sizeDp 81 gives a 40dp radius.
    val radius = with(density) { (sizeDp / 2).dp.toPx() }
    Box(
        modifier
            .size(sizeDp.dp)
            .background(
                Brush.radialGradient(
                    colors = listOf(color, color.copy(alpha = 0f)),
                    radius = radius
                )
            )
    )
}

/**
 * Converts milliseconds to hours with one decimal place, e.g. 9,000,000 ms is 2.5 h and prints
 * "2.5"; any value at or below zero prints a dash.
 */
internal fun hoursText(ms: Long): String =
    if (ms <= 0L) "—" else String.format("%.1f", ms / 3_600_000.0)

@Composable
fun CalendarCard(
    state: CheckinViewModel.UiState,
    vm: CheckinViewModel,
    typeByDate: Map<String, String>,
    markToday: Boolean,
    onDayClick: (String) -> Unit
) {
    val month = state.month
    // Read on each recomposition from the system clock and default zone; drives the today ring and
    // the future-day lock.
    val today = LocalDate.now()
    CardSurface(Modifier.fillMaxWidth(), cornerRadius = 24.dp) {
        Column(Modifier.padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${month.year}年 ${month.monthValue}月",
                    modifier = Modifier.weight(1f),
                    color = BirdColors.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // Previous-month button; the view model receives a delta of -1 and is expected to
                // update state.month.
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(BirdColors.surfaceVariant)
                        .clickable { vm.changeMonth(-1) },
                    contentAlignment = Alignment.Center
                ) { Text("‹", color = BirdColors.inkSoft, fontSize = 20.sp) }
                Spacer(Modifier.width(8.dp))
                // Next-month button, same contract with +1.
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(BirdColors.surfaceVariant)
                        .clickable { vm.changeMonth(1) },
                    contentAlignment = Alignment.Center
                ) { Text("›", color = BirdColors.inkSoft, fontSize = 20.sp) }
            }

            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth()) {
                // Weekday headers start on Sunday, matching firstOffset below.
                listOf("日", "一", "二", "三", "四", "五", "六").forEach {
                    Text(
                        it,
                        modifier = Modifier.weight(1f),
                        color = BirdColors.inkSoft,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center
                    )
                }
            }
            Spacer(Modifier.height(8.dp))

            // DayOfWeek.value runs Monday=1 to Sunday=7; modulo 7 maps Sunday to 0, giving the
            // number of blank cells before day 1. For example, a month starting on Wednesday gets
            // 3 blanks.
            val firstOffset = month.atDay(1).dayOfWeek.value % 7
            val lengthOfMonth = month.lengthOfMonth()
            // Ceiling of (blanks + days) / 7. A 31-day month with 6 blanks needs (6+31+6)/7 = 6
            // rows; a 28-day month starting Sunday needs 34/7 = 4.
            val rows = (firstOffset + lengthOfMonth + 6) / 7
            // A plain counter incremented during composition; it advances only when a real date
            // cell is emitted, so cells must be produced in row-then-column order.
            var day = 1
            repeat(rows) { row ->
                Row(Modifier.fillMaxWidth()) {
                    repeat(7) { col ->
                        Box(Modifier.weight(1f).height(44.dp), contentAlignment = Alignment.Center) {
                            // Cells before the first weekday, or after the last day, stay as empty
                            // boxes that still hold their column width.
                            if (row * 7 + col >= firstOffset && day <= lengthOfMonth) {
                                val date = month.atDay(day)
                                // Membership uses the ISO string form of the date, so the state's
                                // set must use the same yyyy-MM-dd keys.
                                val learned = state.monthLearnedDays.contains(date.toString())
                                val isToday = date == today
                                val isFuture = date > today
                                // A day with no entry in typeByDate counts as perfect, so a
                                // learned day without a type gets the full teal fill.
                                val type = typeByDate[date.toString()] ?: "perfect"
                                // Tap callbacks receive the ISO date string; DayCell itself
                                // disables taps on future dates.
                                DayCell(day, isToday, isFuture, learned, type, markToday) { onDayClick(date.toString()) }
                                day++
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(16.dp))
            HorizontalDivider(thickness = 1.dp, color = BirdColors.outlineVariant.copy(alpha = 0.5f))
            Spacer(Modifier.height(12.dp))
            // Five legend entries may exceed the card width, so the row scrolls horizontally
            // instead of wrapping.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
                verticalAlignment = Alignment.Top
            ) {
                LegendDot(BirdColors.tealBtn, "完美打卡")
                // Legend swatch for partial days: a faint teal disc with a small solid centre dot,
                // echoing DayCell's fill-plus-dot style.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier
                            .size(12.dp)
                            .clip(CircleShape)
                            .background(BirdColors.tealBtn.copy(alpha = 0.2f)),
                        contentAlignment = Alignment.Center
                    ) { Box(Modifier.size(4.dp).clip(CircleShape).background(BirdColors.tealBtn)) }
                    Spacer(Modifier.width(6.dp))
                    Text("部分完成", color = BirdColors.inkSoft, fontSize = 12.sp)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Filled.VolumeOff,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp),
                        tint = ErrorRed
                    )
                    Spacer(Modifier.width(4.dp))
                    Text("无效(静音)", color = BirdColors.inkSoft, fontSize = 12.sp)
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        Modifier
                            .size(12.dp)
                            .clip(CircleShape)
                            .border(2.dp, BirdColors.tealBtn, CircleShape)
                    )
                    Spacer(Modifier.width(6.dp))
                    Text("今日", color = BirdColors.inkSoft, fontSize = 12.sp)
                }
                LegendDot(BirdColors.inkSoft.copy(alpha = 0.4f), "未来日期不可点")
            }
        }
    }
}

@Composable
fun DayCell(
    day: Int,
    isToday: Boolean,
    isFuture: Boolean,
    learned: Boolean,
    type: String,
    markToday: Boolean,
    onClick: () -> Unit
) {
    // A completed today requires all three of: it is today, it is learned, and today-marking is
    // on.
    val done = isToday && learned && markToday
    // Partial and void only apply to learned days; a type on an unlearned date has no effect.
    val partial = learned && type == "partial"
    val voided = learned && type == "void"
    // Today not yet learned, with marking on, gets a teal ring and the word 今日 instead of its
    // number.
    val todayMarked = isToday && !done && markToday

    // First match wins. A void day is learned and not partial, so it keeps the full teal fill and
    // adds the red mute icon.
    val bg = when {
        done -> BirdColors.tealBtn
        learned && !partial -> BirdColors.tealBtn
        partial -> BirdColors.primaryFixedDim.copy(alpha = 0.35f)
        else -> Color.Transparent
    }
    // Future dates are checked first so they always read as faded, whatever the other flags are.
    val contentColor = when {
        isFuture -> BirdColors.inkSoft.copy(alpha = 0.4f)
        done -> Color.White
        learned && !partial -> Color.White
        partial -> BirdColors.tealBtn
        isToday -> BirdColors.tealBtn
        else -> BirdColors.ink
    }

    // Clipping to a circle first makes the optional ring and the background both circular.
    val base = Modifier.size(36.dp).clip(CircleShape)
    val ring = if (todayMarked) Modifier.border(2.dp, BirdColors.tealBtn, CircleShape) else Modifier
    Box(
        base.then(ring)
            .background(bg)
            .clickable(enabled = !isFuture, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        if (todayMarked) {
            Text("今日", color = contentColor, fontSize = 10.sp, fontWeight = FontWeight.Bold)
        } else {
            Text(
                day.toString(),
                color = contentColor,
                fontSize = 14.sp,
                fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal
            )
        }
        // Mute badge sits at the top-right of the day circle to mark a void check-in.
        if (voided) {
            Icon(
                Icons.Filled.VolumeOff,
                contentDescription = "无效静音",
                modifier = Modifier.align(Alignment.TopEnd).size(13.dp),
                tint = ErrorRed
            )
        }
        // Partial days get a 4dp teal dot nudged 3dp below the bottom centre, under the number.
        if (partial) {
            Box(
                Modifier
                    .align(Alignment.BottomCenter)
                    .offset(y = 3.dp)
                    .size(4.dp)
                    .clip(CircleShape)
                    .background(BirdColors.tealBtn)
            )
        }
    }
}

// ---------- 成长时间线 ----------

@Composable
fun TimelineCard(birdName: String, timeline: List<TimelineItem>, onDayClick: (String) -> Unit) {
    Column {
        // With no items, a single placeholder card replaces the timeline.
        if (timeline.isEmpty()) {
            CardSurface(Modifier.fillMaxWidth(), cornerRadius = 16.dp) {
                Text(
                    "完成打卡、学句子后，鸟宝的小故事就会出现在这里 ✨",
                    modifier = Modifier.padding(20.dp),
                    color = BirdColors.inkSoft,
                    fontSize = 14.sp,
                    lineHeight = 22.sp
                )
            }
        } else {
            timeline.forEachIndexed { index, item ->
                val isLast = index == timeline.lastIndex
                // Icon precedence: milestone, then sentence, then photo, then note, else the
                // default; activity-only days fall to the default icon.
                val icon = when {
                    item.isMilestone -> Icons.Filled.EmojiEvents
                    item.hasSentence -> Icons.Filled.Celebration
                    item.hasPhoto -> Icons.Filled.FlightTakeoff
                    item.hasNote -> Icons.Filled.Pets
                    else -> Icons.Filled.Restaurant
                }
                // Dot colours cycle by position: index 0, 3, 6… teal, 1, 4… amber, the rest
                // tertiary.
                val dotColor = when (index % 3) {
                    0 -> BirdColors.tealBtn
                    1 -> BirdColors.amber
                    else -> BirdColors.tertiary
                }
                // The icon background is the dot colour at 10% alpha. onClick is built only when
                // the item has a noteDate; otherwise null is passed to the card.
                TimelineRow(
                    date = dateFull(item.date),
                    icon = icon,
                    iconBg = when (dotColor) {
                        BirdColors.tealBtn -> BirdColors.tealBtn.copy(alpha = 0.1f)
                        BirdColors.amber -> BirdColors.amber.copy(alpha = 0.1f)
                        BirdColors.tertiary -> BirdColors.tertiary.copy(alpha = 0.1f)
                        else -> BirdColors.primaryFixedDim.copy(alpha = 0.2f)
                    },
                    dotColor = dotColor,
                    title = item.title,
                    desc = timelineDesc(item),
                    photoPath = item.photoPath,
                    onClick = item.noteDate?.let { d -> { onDayClick(d) } },
                    isLast = isLast
                )
            }
        }
    }
}

@Composable
private fun TimelineRow(
    date: String,
    icon: ImageVector,
    iconBg: Color,
    dotColor: Color,
    title: String,
    desc: String,
    photoPath: String?,
    onClick: (() -> Unit)?,
    isLast: Boolean
) {
    // IntrinsicSize.Max sizes the row to its tallest child, so the rail column's fillMaxHeight can
    // match the card and the connector line spans it.
    Row(
        Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Max)
            .padding(bottom = 20.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Column(Modifier.width(16.dp).fillMaxHeight()) {
            Box(Modifier.size(12.dp).clip(CircleShape).background(dotColor))
            // The last item omits the connector so the rail ends at its dot.
            if (!isLast) {
                // Weight 1f makes the 2dp line fill the rail's height below the 12dp dot.
                Box(
                    Modifier
                        .width(2.dp)
                        .weight(1f)
                        .align(Alignment.CenterHorizontally)
                        .background(BirdColors.surfaceContainerHighest)
                )
            }
        }
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(date, color = BirdColors.amber, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(6.dp))
            CardSurface(Modifier.fillMaxWidth(), cornerRadius = 16.dp, onClick = onClick) {
                // The photo is loaded during composition on each recomposition; any exception from
                // loadBirdPhoto becomes null, and the card then shows only its text block.
                val photo = photoPath?.let { runCatching { loadBirdPhoto(File(it)) }.getOrNull() }
                if (photo != null) {
                    Image(
                        bitmap = photo,
                        contentDescription = "成长照片",
                        modifier = Modifier.fillMaxWidth().height(160.dp),
                        contentScale = ContentScale.Crop
                    )
                }
                Column(Modifier.padding(20.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(
                            Modifier.size(40.dp).clip(CircleShape).background(iconBg),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                icon,
                                contentDescription = null,
                                modifier = Modifier.size(22.dp),
                                tint = BirdColors.tealBtn
                            )
                        }
                        Spacer(Modifier.width(12.dp))
                        Text(
                            title,
                            modifier = Modifier.weight(1f),
                            color = BirdColors.ink,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(desc, color = BirdColors.inkSoft, fontSize = 15.sp, lineHeight = 22.sp)
                }
            }
        }
    }
}

/**
 * Builds the description from the item's flags in a fixed order joined with 、. For example, a
 * sentence plus a photo lists 学句子 then 拍照片. With no flags set, it falls back to a generic
 * encouragement line.
 */
private fun timelineDesc(item: TimelineItem): String {
    val parts = buildList {
        if (item.hasSentence) add("学句子")
        if (item.hasNote) add("写日记")
        if (item.hasPhoto) add("拍照片")
        if (item.hasActivity) add("记活动")
    }
    return if (parts.isEmpty()) "那天也认真教了鸟，继续坚持。"
    else "那天记了" + parts.joinToString("、") + "，鸟宝每天都在进步。"
}

/**
 * Parses an ISO date and prints year, month and day as Chinese units without leading zeros; if
 * parsing fails, the input string is returned unchanged.
 */
fun dateFull(date: String): String = runCatching {
    val d = LocalDate.parse(date)
    "${d.year}年${d.monthValue}月${d.dayOfMonth}日"
}.getOrDefault(date)

@Composable
fun LegendDot(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(12.dp).clip(CircleShape).background(color))
        Spacer(Modifier.width(6.dp))
        Text(label, color = BirdColors.inkSoft, fontSize = 12.sp)
    }
}
