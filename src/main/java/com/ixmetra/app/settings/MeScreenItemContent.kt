/*
 * Renders one list row per invocation, casting the indexed entry to Bird and wiring the card's
 * callbacks to action objects that capture that bird along with the view model, coroutine scope
 * and container.
 */
package com.ixmetra.app.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixmetra.app.AppContainer
import com.ixmetra.app.core.data.Bird

import kotlinx.coroutines.CoroutineScope

// One row of the flock list: shows the bird at the given index as a FlockCard.
class MeScreenItemContent(private val items: List<Any?>, private val onOpenBirdDetail: (Long) -> Unit, private val vm: SettingsViewModel, private val coroutineScope: CoroutineScope, private val container: AppContainer, private val state: State<SettingsViewModel.UiState>, private val netOk: MutableState<Boolean?>) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the entry at index is not a Bird.
        val b = items[index] as Bird
        val main = b.isMain
        // training and netOk are read from State objects here, so a change to either recomposes
        // the row.
        FlockCard(
            bird = b,
            isMain = main,
            training = state.value.training,
            onClick = OpenBirdDetailAction(onOpenBirdDetail, b),
            onSwitch = SwitchMainAction(vm, b),
            netOk = netOk.value,
            onDeleteBird = DeleteBirdAction(coroutineScope, container, b, vm),
        )
    }
}
