/*
 * Lists the custom slots as cards separated by 12 dp gaps, inside a column dimmed to 40% opacity
 * while master is false. The dimming changes only how the cards look, not whether they respond to
 * taps.
 */
package com.ixmetra.app.settings

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.ixmetra.app.core.data.SettingsStore
import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyItemScope.CustomSlotsItem(
    master: MutableState<Boolean>,
    customSlots: MutableState<List<Pair<String, String>>>,
    scope: CoroutineScope,
    settings: SettingsStore,
    context: Context,
) {
    Column(
        modifier = Modifier.alpha(if (master.value) 1f else 0.4f),
    ) {
        customSlots.value.forEachIndexed { i, slot ->
            CustomSlotCard(i, slot) {
                // Removes by position, not by value, so if two pairs are equal only the tapped one
                // goes. For example, for [A, B, C], deleting card 1 hands saveSlots [A, C].
                saveSlots(scope, settings, context, customSlots, customSlots.value.filterIndexed { idx, _ -> idx != i })
            }
            Spacer(Modifier.height(12.dp))
        }
    }
}
