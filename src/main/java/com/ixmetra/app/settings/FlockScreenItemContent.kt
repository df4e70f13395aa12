package com.ixmetra.app.settings

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ixmetra.app.AppContainer
import com.ixmetra.app.core.data.Bird
import com.ixmetra.app.core.ui.toast

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Flock-list item body: one card per bird. Clicking the main bird edits it,
 * clicking any other bird makes it the main one.
 */
internal class FlockScreenItemContent(
    private val items: List<Bird>,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val birds: MutableState<List<Bird>>,
    private val mainId: MutableState<Long>,
    private val training: MutableState<Boolean>,
    private val context: Context,
    private val netOk: MutableState<Boolean?>,
    private val onEditBird: () -> Unit,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or the lookup throws.
        val b = items[index]
        val isMain = b.id == mainId.value
        val isTraining = training.value
        val aiReady = netOk.value
        // onClick re-reads mainId when clicked, rather than using isMain, so a main-bird change
        // since composition is honoured.
        FlockCard(
            bird = b,
            isMain = isMain,
            training = isTraining,
            onClick = {
                if (b.id == mainId.value) onEditBird()
                else FlockScreenSwitchMain(scope, container, birds, mainId, training, context, b.id)
            },
            onToggleTrain = { FlockScreenSwitchMain(scope, container, birds, mainId, training, context, b.id) },
            aiReady = aiReady,
            onDeleteBird = {
                scope.launch {
                    container.wordRepository.deleteBird(b)
                    // Runs only after deleteBird returns in this coroutine, so the reload happens
                    // after the removal.
                    FlockScreenReload(container, birds, mainId, training)
                    // Uses the name from the captured bird, which is still available after
                    // deletion.
                    toast(context, "已删除档案：${b.name}")
                }
            },
        )
    }
}
