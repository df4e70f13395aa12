/*
 * Renders the achievement detail screen only when the back-stack entry carries an "id" argument,
 * and wires its back action to the shared NavHostController.
 */
package com.ixmetra.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ixmetra.app.achievement.AchievementDetailScreen

/**
 * 成就详情路由构造：取 arguments.getString("id") 非 null 才组合
 * AchievementDetailScreen（onBack=popBackStack）；id 缺失跳过渲染。
 */
internal class AchievementDetailRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Both a missing arguments bundle and a missing key give null here, and either case leaves
        // the route blank.
        val id = entry.arguments?.getString("id")
        if (id != null) {
            // Keying remember on navController hands the screen the same back lambda on every
            // recomposition until the controller itself changes.
            AchievementDetailScreen(id = id, onBack = remember(navController) { { navController.popBackStack() } })
        }
    }
}
