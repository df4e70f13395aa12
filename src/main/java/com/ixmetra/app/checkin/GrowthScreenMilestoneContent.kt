/*
 * Renders the milestone dialog's body: a prompt with today's date, then one tappable row per
 * preset label. The dialog's visibility lives in the caller's `MutableState`. A tap writes `false`
 * to that state and hands the row's label to the view model.
 */
package com.ixmetra.app.checkin

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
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

import java.time.LocalDate

// Milestone dialog body: picking a preset milestone closes the dialog and records it.
@Composable
internal fun GrowthScreenMilestoneContent(
    vm: CheckinViewModel,
    showMilestoneDialog: MutableState<Boolean>
) {
    Column {
        // Month and day come from the device's local date, read when this composable runs.
        Text(
            "记录今天（" + LocalDate.now().monthValue + "月" + LocalDate.now().dayOfMonth +
                "日）的高光时刻，它会出现在成长时间轴里。",
            color = BirdColors.inkSoft,
            fontSize = 14.sp,
            lineHeight = 21.sp
        )
        // The same value of 12 sets both the gap under the prompt and each row's corner radius.
        val corner = 12
        Spacer(Modifier.height(corner.dp))
        // Rows follow this list's order. Each label is both the displayed text and the value
        // passed to `addMilestone`.
        for (label in listOf("首次开口", "学会第一词", "养鸟满月")) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(corner.dp))
                    .background(BirdColors.cardBg)
                    .clickable {
                        // The dialog is hidden before the milestone is recorded, and both happen
                        // in the same click handler.
                        showMilestoneDialog.value = false
                        vm.addMilestone(label)
                    }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    label,
                    color = BirdColors.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // The weighted spacer takes all leftover row width, pushing the chevron to the
                // trailing edge.
                Spacer(Modifier.weight(1f))
                Icon(
                    Icons.Filled.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = BirdColors.grayBlue
                )
            }
            // The 8 dp gap follows every row, including the last.
            Spacer(Modifier.height(8.dp))
        }
    }
}
