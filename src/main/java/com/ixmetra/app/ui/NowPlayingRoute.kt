/*
 * Shows the now-playing screen and maps its two callbacks onto the shared NavHostController: back
 * pops the stack, and the schedule callback moves to the schedule destination.
 */
package com.ixmetra.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ixmetra.app.schedule.NowPlayingScreen

/**
 * 此刻学什么路由构造：onBack=popBackStack；onOpenSchedule=导向课表。
 */
internal class NowPlayingRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        // Both lambdas are remembered per navController. launchSingleTop stops a repeated schedule
        // tap from adding a second schedule entry while one is already on top.
        NowPlayingScreen(
            onBack = remember(navController) { { navController.popBackStack() } },
            onOpenSchedule = remember(navController) { { navController.navigate("schedule") { launchSingleTop = true } } },
        )
    }
}
