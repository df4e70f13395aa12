/*
 * Renders the start-time and end-time rows for the add-custom-slot dialog. Each row shows its
 * label and either the current value or a prompt. Tapping a row calls pickTime, and the callback
 * writes the result into the caller-owned MutableState, whose change recomposes the rows.
 */
package com.ixmetra.app.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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

/**
 * 添加自定义时段对话框中的开始/结束时间选择行。
 */
@Composable
internal fun SlotTimeRows(
    start: MutableState<String?>, end: MutableState<String?>, context: Context
) {
    Column {
        // The pairs are rebuilt from the current state values on each recomposition. Index 0 is
        // start and index 1 is end, and that index alone decides which state is written and where
        // the spacer goes.
        listOf("开始时间" to start.value, "结束时间" to end.value).forEachIndexed { i, (label, value) ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(BirdColors.cardBg)
                    .clickable {
                        // The value captured at composition is passed to pickTime. The returned t
                        // goes to start when i is 0, and otherwise to end.
                        pickTime(context, value) { t ->
                            if (i == 0) start.value = t else end.value = t
                        }
                    }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the label the leftover width, which pushes the value text to
                // the right edge.
                Text(
                    text = label,
                    modifier = Modifier.weight(1f),
                    color = BirdColors.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // A null value shows the prompt in gray-blue, and a set value shows in teal.
                Text(
                    text = value ?: "点击选择",
                    color = if (value != null) BirdColors.tealBtn else BirdColors.grayBlue,
                    fontSize = 16.sp
                )
            }
            // 两行之间的间距
            if (i == 0) {
                // The spacer follows only the first row, so no gap is left below the end row.
                Spacer(Modifier.height(10.dp))
            }
        }
    }
}
