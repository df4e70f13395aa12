/*
 * Renders a note's text as lazy-list item content: each non-blank line becomes its own paragraph,
 * followed by a row of tag chips taken from noteTags. Both parts read the same MutableState, so
 * the item recomposes whenever that state's value changes.
 */
package com.ixmetra.app.checkin

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixmetra.app.core.ui.BirdColors

class DayNoteItemContent(private val text: MutableState<String>) {

    @Composable
    operator fun LazyItemScope.invoke() {
        // Lines are trimmed and blank ones dropped, so "  a \n\n b" gives ["a", "b"], and empty
        // text gives no paragraphs at all.
        val bodyLines = text.value
            .split("\n")
            .map { it.trim() }
            .filter { it.isNotBlank() }

        Column(verticalArrangement = Arrangement.Top) {
            bodyLines.forEach { line ->
                Text(text = line, color = BirdColors.ink, fontSize = 17.sp, lineHeight = 27.sp)
                // This spacer follows every line, including the last, so with the 4dp spacer below
                // there is a 16dp gap before the tags.
                Spacer(Modifier.height(12.dp))
            }

            Spacer(Modifier.height(4.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Tags come from the full raw text rather than the filtered lines.
                noteTags(text.value).forEach { tag ->
                    Text(
                        text = tag,
                        color = BirdColors.inkSoft,
                        fontSize = 13.sp,
                        modifier = Modifier
                            .clip(RoundedCornerShape(6.dp))
                            .background(BirdColors.surfaceVariant)
                            .padding(horizontal = 10.dp, vertical = 4.dp)
                    )
                }
            }
        }
    }
}
