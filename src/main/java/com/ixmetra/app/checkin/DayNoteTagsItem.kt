/*
 * Draws the tag section of a day note: a heading, then a horizontally scrolling row holding two
 * fixed tag chips and an add-tag pill. Chip selection lives in the selectedTags state passed in by
 * the owner, so the owner reads the chosen tags from that same state object. The add pill only
 * shows a toast.
 */
package com.ixmetra.app.checkin

import android.content.Context
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.toast

/**
 * Tags item for the day note screen
 */
internal class DayNoteTagsItem(
    private val context: Context,
    private val selectedTags: MutableState<Set<String>>,
) {
    /**
     * Member extension on LazyItemScope, so it can only be called with both a DayNoteTagsItem
     * instance and a lazy-list item scope in context, such as inside an item block.
     */
    @Composable
    fun LazyItemScope.invoke() {
        Column {
            Text("位置/活动标签", color = BirdColors.tealBtn, fontSize = 14.sp, fontWeight = FontWeight.SemiBold); Spacer(Modifier.height(8.dp))
            // The row scrolls sideways instead of wrapping, so added chips stay on one line;
            // rememberScrollState keeps the scroll position across recompositions.
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each tap assigns a new set instead of mutating the old one, because assigning a
                // new value is what makes the MutableState notify readers; e.g. {吹口哨训练} becomes
                // {吹口哨训练, 客厅阳台} on the first tap and goes back on the second.
                TagChip("客厅阳台", Icons.Filled.LocationOn, selectedTags.value.contains("客厅阳台")) { selectedTags.value = if (selectedTags.value.contains("客厅阳台")) selectedTags.value - "客厅阳台" else selectedTags.value + "客厅阳台" }
                TagChip("吹口哨训练", Icons.Filled.MusicNote, selectedTags.value.contains("吹口哨训练")) { selectedTags.value = if (selectedTags.value.contains("吹口哨训练")) selectedTags.value - "吹口哨训练" else selectedTags.value + "吹口哨训练" }
                // Styled like a chip but not part of the selection: a click only shows a toast and
                // leaves selectedTags unchanged. Clipping before clickable keeps the ripple inside
                // the rounded shape.
                Row(Modifier.clip(RoundedCornerShape(50)).border(1.dp, BirdColors.line, RoundedCornerShape(50)).clickable { toast(context, "自定义标签功能开发中") }.padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A null content description marks the icon as decorative, leaving the text
                    // beside it to describe the pill.
                    Icon(Icons.Filled.Add, null, Modifier.size(14.dp), tint = BirdColors.inkSoft); Spacer(Modifier.width(4.dp)); Text("添加标签", color = BirdColors.inkSoft, fontSize = 13.sp)
                }
            }
        }
    }
}
