/*
 * Renders the pro unlock screen as a navigation destination that leaves only by going back.
 */
package com.ixmetra.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ixmetra.app.settings.ProUnlockScreen

internal class MainScreenProUnlockRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back pops this entry off the controller's stack instead of navigating forward, so no
        // extra entry builds up.
        ProUnlockScreen(
            onBack = { navController.popBackStack() }
        )
    }
}
