/*
 * Renders the login screen as a navigation destination and wires its back action to the host
 * controller.
 */
package com.ixmetra.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ixmetra.app.settings.LoginScreen

internal class MainScreenLoginRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Going back pops this entry rather than navigating to a fixed route, so the screen that
        // opened login returns.
        LoginScreen(
            onBack = { navController.popBackStack() }
        )
    }
}
