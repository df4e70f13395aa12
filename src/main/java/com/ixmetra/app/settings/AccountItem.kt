/*
 * Draws the account card for a settings list from the current UiState; card taps go to
 * onOpenProUnlock, and avatar taps set the shared avatarOpen flag.
 */
package com.ixmetra.app.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class AccountItem(
    private val onOpenProUnlock: () -> Unit,
    private val state: State<SettingsViewModel.UiState>,
    private val avatarOpen: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // Reading state.value during composition redraws the card when UiState changes; nothing
        // here ever sets avatarOpen back to false.
        AccountCard(
            avatar = state.value.accountAvatar,
            birdFriendId = state.value.birdFriendId,
            unlocked = state.value.unlocked,
            onChangeAvatar = { avatarOpen.value = true },
            onClick = onOpenProUnlock,
        )
    }
}
