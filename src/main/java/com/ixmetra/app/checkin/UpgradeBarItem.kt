package com.ixmetra.app.checkin

import androidx.compose.runtime.Composable

import com.ixmetra.app.core.ui.UpgradeBar

/**
 * Wraps UpgradeBar as a list item; opening the upgrade page is left to the caller.
 */
class UpgradeBarItem(
    private val onUpgradePro: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        UpgradeBar(onUpgradePro)
    }
}
