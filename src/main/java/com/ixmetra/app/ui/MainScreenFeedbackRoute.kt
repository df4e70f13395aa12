/*
 * Renders the feedback screen as a navigation destination whose only outgoing action is going
 * back.
 */
package com.ixmetra.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ixmetra.app.settings.FeedbackScreen

internal class MainScreenFeedbackRoute(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // popBackStack removes this entry, so the screen leaves composition and the previous
        // destination shows again.
        FeedbackScreen(
            onBack = { navController.popBackStack() }
        )
    }
}
