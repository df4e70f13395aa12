/*
 * Shows the monthly poster screen, whose only callback, back, pops the shared NavHostController
 * stack.
 */
package com.ixmetra.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ixmetra.app.growth.PosterScreen

/**
 * 月度海报路由构造：onBack=popBackStack。
 */
internal class PosterRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        // Keying remember on navController keeps the same back lambda across recompositions.
        PosterScreen(onBack = remember(navController) { { navController.popBackStack() } })
    }
}
