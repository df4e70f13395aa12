package com.ixmetra.app.checkin

import androidx.compose.runtime.Composable

/**
 * Wraps LockCard as a list item; the upgrade callback passes straight through.
 */
class LockCardItem(
    private val onUpgradePro: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        LockCard(onUpgradePro)
    }
}
