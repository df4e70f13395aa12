/*
 * Binds one bird to onOpenBirdDetail, so each call passes that bird's id as the Long argument.
 */
package com.ixmetra.app.settings

import com.ixmetra.app.core.data.Bird

internal class OpenBirdDetailAction(
    private val onOpenBirdDetail: (Long) -> Unit,
    private val bird: Bird,
) : Function0<Unit> {
    override fun invoke() {
        onOpenBirdDetail(bird.id)
    }
}
