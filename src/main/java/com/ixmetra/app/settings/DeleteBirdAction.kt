/*
 * A zero-argument action that, on each call, launches a coroutine on the given scope to delete one
 * bird through the container's wordRepository and then refresh the view model.
 */
package com.ixmetra.app.settings

import com.ixmetra.app.AppContainer
import com.ixmetra.app.core.data.Bird
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeleteBirdAction(
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val bird: Bird,
    private val vm: SettingsViewModel,
) : Function0<Unit> {
    override fun invoke() {
        scope.launch {
            container.wordRepository.deleteBird(bird)
            // Runs after deleteBird returns in the same coroutine, so the refresh sees the
            // deletion; if deleteBird throws, the refresh is skipped.
            vm.refresh()
        }
    }
}
