/*
 * Renders the me screen and turns each of its open actions into a navigation call to a fixed route
 * string on the controller. Every forward action sets launchSingleTop, and this screen is given no
 * back action.
 */
package com.ixmetra.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ixmetra.app.settings.MeScreen

internal class MainScreenMeRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // launchSingleTop reuses a destination already on top, so a double tap does not stack two
        // copies. Bird detail appends the id to its route, so id 42 gives bird_detail/42.
        MeScreen(
            onOpenAbout = {
                navController.navigate("about") { launchSingleTop = true }
            },
            onOpenReminders = { navController.navigate("reminders") { launchSingleTop = true } },
            onOpenQuickTools = {
                navController.navigate("quick_tools") { launchSingleTop = true }
            },
            onOpenBirdDetail = { birdId ->
                navController.navigate("bird_detail/$birdId") { launchSingleTop = true }
            },
            onGoCreate = {
                navController.navigate("bird") { launchSingleTop = true }
            },
            onOpenUsageGuide = { navController.navigate("usage") { launchSingleTop = true } },
            onOpenFeedback = { navController.navigate("feedback") { launchSingleTop = true } },
            onOpenProUnlock = { navController.navigate("pro_unlock") { launchSingleTop = true } }
        )
    }
}
