/*
 * Draws the card holding the master reminder switch inside a lazy list item: a rounded, tinted row
 * with a heading and description on the left and a switch on the right. The switch shows the
 * caller-owned masterState, and each toggle writes the new value into that state first and then
 * passes it to changeReminder under the REMINDER_MASTER key, along with the scope, store and
 * context.
 */
package com.ixmetra.app.settings

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixmetra.app.core.data.SettingsKeys
import com.ixmetra.app.core.data.SettingsStore
import com.ixmetra.app.core.ui.BirdColors

import kotlinx.coroutines.CoroutineScope

/** 提醒总开关卡片：标题、说明文字与总开关 */
@Composable
internal fun LazyItemScope.ReminderMasterItem(
    scope: CoroutineScope,
    store: SettingsStore,
    context: Context,
    masterState: MutableState<Boolean>,
) {
    // Modifier order matters here: clip comes before background so the fill takes the 16.dp
    // rounded shape, and padding comes last so the 20.dp inset sits inside the colored area.
    val rowModifier = Modifier
        .fillMaxWidth()
        .clip(RoundedCornerShape(16.dp))
        .background(BirdColors.primaryContainer)
        .padding(20.dp)
    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f gives the text column all the width left after the spacer and switch, so a
        // long description wraps instead of pushing the switch out of the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "准时提醒我",
                color = BirdColors.onPrimaryContainer,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(modifier = Modifier.height(4.dp))
            // The 0.9 alpha on the same color makes the description read as secondary to the
            // heading.
            Text(
                text = "开启后，应用将在设定时间推送训练提醒。",
                color = BirdColors.onPrimaryContainer.copy(alpha = 0.9f),
                fontSize = 13.sp,
                lineHeight = 19.sp,
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        // Reading masterState.value here subscribes this composable to the state, so a write from
        // anywhere recomposes the switch.
        val masterChecked = masterState.value
        // The lambda is remembered under scope, store and context only, so it is rebuilt only when
        // one of those changes and keeps the masterState captured at first composition. The state
        // is set before changeReminder runs, so the switch redraws from local state and does not
        // depend on that call.
        val onChange: (Boolean) -> Unit = remember(scope, store, context) { { v: Boolean -> masterState.value = v
            changeReminder(scope, store, context, SettingsKeys.REMINDER_MASTER, v) } }
        Switch(
            checked = masterChecked,
            onCheckedChange = onChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = BirdColors.primaryFixed,
            ),
        )
    }
}
