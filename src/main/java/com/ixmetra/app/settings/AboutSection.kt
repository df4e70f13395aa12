/*
 * Builds the settings screen's "关于" group as a titled card of five icon rows inside a lazy list
 * item. Three rows only forward taps to the caller's callbacks. The update row passes the view
 * model and context to checkUpdateNow. The storage row shows whatever text the caller keeps in
 * storageSizeState, so this code never computes the size itself.
 */
package com.ixmetra.app.settings

import android.content.Context

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Feedback
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixmetra.app.core.ui.BirdCard

@Composable
internal fun LazyItemScope.AboutSection(
    onOpenUsageGuide: () -> Unit,
    onOpenFeedback: () -> Unit,
    model: SettingsViewModel,
    context: Context,
    onOpenAbout: () -> Unit,
    storageSizeState: MutableState<String>,
) {
    Column {
        SectionTitle("关于")
        BirdCard {
            Column(modifier = Modifier.padding(vertical = 4.dp)) {
                SettingRowIcon(Icons.AutoMirrored.Filled.MenuBook, "本软件使用说明", null, onClick = { onOpenUsageGuide() })
                SettingRowIcon(Icons.Filled.Feedback, "意见反馈", null, onClick = { onOpenFeedback() })
                // The version label is a literal string here. The trailing lambda is the row's tap
                // action, which hands the model and context to checkUpdateNow.
                SettingRowIcon(Icons.Filled.SystemUpdate, "检查更新", "v0.3.8") { checkUpdateNow(model, context) }
                // Reading storageSizeState.value during composition makes this row recompose
                // whenever the caller replaces the string.
                SettingRowIcon(Icons.Filled.Storage, "占用空间", storageSizeState.value, false)
                SettingRowIcon(Icons.Filled.Info, "关于我们", null, onClick = { onOpenAbout() })
            }
        }
    }
}
