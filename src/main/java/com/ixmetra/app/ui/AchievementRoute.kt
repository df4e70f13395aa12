/*
 * Shows the achievement gallery and turns its two callbacks into navigation on the shared
 * NavHostController: back pops the stack, and picking an item opens that item's detail
 * destination.
 */
package com.ixmetra.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ixmetra.app.achievement.AchievementScreen

/**
 * 成就图集路由构造：onOpenDetail=navigate achievement/$id；onBack=popBackStack。
 */
internal class AchievementRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        // The id goes into the path as it is, so id "a1" gives "achievement/a1". launchSingleTop
        // keeps rapid repeated taps from stacking a second detail entry when that destination is
        // already on top.
        AchievementScreen(
            onBack = remember(navController) { { navController.popBackStack() } },
            onOpenDetail = remember(navController) {
                { id: String -> navController.navigate("achievement/$id") { launchSingleTop = true } }
            },
        )
    }
}
