/*
 * Binds one bird to the view model, so each call invokes switchMain with that bird's id.
 */
package com.ixmetra.app.settings

import com.ixmetra.app.core.data.Bird

internal class SwitchMainAction(
    private val vm: SettingsViewModel,
    private val bird: Bird,
) : Function0<Unit> {
    override fun invoke() {
        vm.switchMain(bird.id)
    }
}
