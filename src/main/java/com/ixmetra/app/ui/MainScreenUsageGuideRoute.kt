/*
 * Renders the usage guide screen as a navigation destination whose back action returns to the
 * previous one.
 */
package com.ixmetra.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ixmetra.app.settings.UsageGuideScreen

internal class MainScreenUsageGuideRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back pops this entry from the controller's stack, so the guide closes and the screen
        // that opened it is shown again.
        UsageGuideScreen(
            onBack = { navController.popBackStack() }
        )
    }
}
