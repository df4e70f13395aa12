/*
 * Renders a labelled, horizontally scrollable row of bird chips that toggles bird ids in a
 * caller-owned set, ending with an add chip that only shows a toast. Each chip reads selectedBirds
 * during composition and replaces it with a new set on click, so the row recomposes with the new
 * highlighting.
 */
package com.ixmetra.app.checkin

import android.content.Context
import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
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
import com.ixmetra.app.core.data.Bird
import com.ixmetra.app.core.ui.BirdColors
import com.ixmetra.app.core.ui.toast

/** 「关联鸟儿」chip 行（已选高亮，可横向滚动，末尾为「+ 添加」）。 */
@Composable
internal fun DayNoteBirdItem(
    context: Context,
    birds: List<Bird>,
    selectedBirds: MutableState<Set<Long>>,
) {
    Column {
        Text("关联鸟儿", color = BirdColors.tealBtn, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(8.dp))
        // horizontalScroll lets the chips run past the screen width, and rememberScrollState keeps
        // the scroll offset across recompositions.
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Chips follow the order of birds; an empty list leaves only the add chip.
            birds.forEach { bird ->
                val selected = bird.id in selectedBirds.value
                Text(
                    text = bird.name,
                    color = if (selected) BirdColors.primaryFixedDim else BirdColors.inkSoft,
                    fontSize = 14.sp,
                    fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
                    maxLines = 1,
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(if (selected) BirdColors.primaryContainer else BirdColors.surfaceContainerHigh)
                        .clickable {
                            // A new set is assigned rather than the existing one mutated, so the
                            // state change is observed. For example, with {1, 3}, tapping bird 3
                            // gives {1} and tapping bird 2 gives {1, 2, 3}.
                            selectedBirds.value =
                                if (selected) selectedBirds.value - bird.id else selectedBirds.value + bird.id
                        }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                )
            }
            // This chip changes neither birds nor the selection; its only effect is the toast.
            Row(
                Modifier
                    .clip(RoundedCornerShape(50))
                    .border(1.dp, BirdColors.line, RoundedCornerShape(50))
                    .clickable { toast(context, "添加鸟儿请到「我的」页") }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The null content description leaves the icon unlabelled for accessibility
                // services, and the adjacent text supplies the label.
                Icon(Icons.Filled.Add, null, Modifier.size(16.dp), tint = BirdColors.inkSoft)
                Spacer(Modifier.width(4.dp))
                Text("添加", color = BirdColors.inkSoft, fontSize = 14.sp)
            }
        }
    }
}
