/*
 * Renders the quick tools screen with two exits: back pops this entry, and starting training
 * pushes the course route.
 */
package com.ixmetra.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ixmetra.app.tools.QuickToolsScreen

internal class MainScreenQuickToolsRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Training sets launchSingleTop, so a repeat tap while course is already on top reuses it.
        // Going back from course then returns here.
        QuickToolsScreen(
            onBack = { navController.popBackStack() },
            onStartTraining = {
                navController.navigate("course") { launchSingleTop = true }
            }
        )
    }
}
