package com.ixmetra.app.checkin

import androidx.compose.runtime.Composable

/**
 * Wraps LockCard as a list item; the settings callback passes straight through.
 */
class LockCardItem(
    private val onOpenSettings: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        LockCard(onOpenSettings)
    }
}
