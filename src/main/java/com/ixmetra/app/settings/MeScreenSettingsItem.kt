/*
 * Builds a settings section for a lazy list item: a section title, then a card holding four rows
 * for reminders, font scale, the owner's title and quick tools. Navigation rows hand their clicks
 * to callbacks passed into the constructor. The font-scale and owner-title rows read the current
 * values from the view model's UI state. The owner row only writes to the shared ownerOpen flag.
 */
package com.ixmetra.app.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixmetra.app.core.ui.BirdCard
import com.ixmetra.app.core.ui.FontScaleRow

/**
 * Holds the callbacks and state that invoke needs, so the list can call this object like a
 * composable. ownerOpen is shared with whoever created this item; that caller observes it and must
 * reset it.
 */
internal class MeScreenSettingsItem(
    private val onOpenReminders: () -> Unit,
    private val vm: SettingsViewModel,
    private val onOpenQuickTools: () -> Unit,
    private val state: State<SettingsViewModel.UiState>,
    private val ownerOpen: MutableState<Boolean>,
) {
    /**
     * Marked operator so an instance can be called directly inside a lazy item. Every value is
     * read from the constructor fields, so a recomposition picks up the latest state.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
                            Column {
                                SectionTitle("\u8bbe\u7f6e")
                                BirdCard {
                                    Column(
                                        modifier = Modifier.padding(vertical = 4.dp),
                                        verticalArrangement = Arrangement.Top,
                                        horizontalAlignment = Alignment.Start,
                                    ) {
                                        // The reminders row has no trailing text, and its click is
                                        // passed straight to onOpenReminders.
                                        SettingRowIcon(
                                            icon = Icons.Filled.Notifications,
                                            title = "\u63d0\u9192\u8bbe\u7f6e",
                                            trailing = null,
                                            onClick = { onOpenReminders() },
                                        )
                                        // Reading state.value during composition makes this row
                                        // recompose whenever fontScale changes; edits go straight
                                        // to vm.setFontScale through FontScaleSetter.
                                        FontScaleRow(
                                            value = state.value.fontScale,
                                            onChange = FontScaleSetter(vm),
                                        )
                                        // The trailing text shows ownerTitle unchanged when it is
                                        // non-empty. An empty title shows the fixed fallback label
                                        // instead. A click only sets ownerOpen to true and never
                                        // sets it back to false.
                                        SettingRowIcon(
                                            icon = Icons.Filled.Face,
                                            title = "\u6211\u7684\u79f0\u547c",
                                            trailing = state.value.ownerTitle.ifEmpty { "\u4e3b\u4eba" },
                                            onClick = { ownerOpen.value = true },
                                        )
                                        // The quick tools row mirrors the reminders row and passes
                                        // its click to onOpenQuickTools.
                                        SettingRowIcon(
                                            icon = Icons.Filled.Build,
                                            title = "\u5feb\u6377\u5de5\u5177",
                                            trailing = null,
                                            onClick = { onOpenQuickTools() },
                                        )
                                    }
                                }
                            }
    }
}
