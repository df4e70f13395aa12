package com.ixmetra.app.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixmetra.app.AppContainer
import com.ixmetra.app.core.data.Bird

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// One row of the flock list: shows the bird at the given index as a FlockCard.
class MeScreenItemContent(private val items: List<Any?>, private val onOpenBirdDetail: Function1<Bird, Unit>, private val vm: SettingsViewModel, private val coroutineScope: CoroutineScope, private val container: AppContainer, private val state: State<SettingsUiState>, private val netOk: MutableState<Boolean?>) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item at this index is not a Bird.
        val b = items[index] as Bird
        val main = b.isMain
        // Reading state and netOk here makes the row recompose when either changes.
        FlockCard(
            b = b,
            main = main,
            training = state.value.training,
            netOk = netOk.value,
            onOpenDetail = { onOpenBirdDetail(b) },
            onOpenEdit = { vm.openEdit(b) },
            onConfirmDelete = {
                coroutineScope.launch {
                    container.birdRepository.delete(b)
                    // Runs only after delete returns, so the reload no longer includes the removed
                    // bird.
                    vm.refresh()
                }
            },
        )
    }
}
