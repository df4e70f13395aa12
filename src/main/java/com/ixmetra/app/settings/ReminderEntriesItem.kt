/*
 * Shows two stacked entry cards inside a lazy list item, each passing a tap to a constructor
 * callback: the first card calls onOpenSchedule and the second calls onOpenBatteryGuide.
 */
package com.ixmetra.app.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Speed
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp

internal class ReminderEntriesItem(private val onOpenSchedule: () -> Unit, private val onOpenBatteryGuide: () -> Unit) {
    /**
     * The LazyItemScope receiver means this can only be called from inside a lazy list item. The
     * Column places the cards 12 dp apart.
     */
    @Composable fun LazyItemScope.invoke() {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
            EntryCard(Icons.Filled.Speed, "播放设置", "音量上限、变速不变调、句间停顿", onOpenSchedule)
            EntryCard(Icons.Filled.Schedule, "自启动设置", "重启手机后，定时播放也会自动恢复", onOpenBatteryGuide)
        }
    }
}
