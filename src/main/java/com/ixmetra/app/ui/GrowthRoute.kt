/*
 * Builds the growth screen from a back-stack entry. The "tab" argument seeds the initial tab, tab
 * switches are written out to caller-held state, and every other callback becomes a navigation on
 * the shared controller. initialTab always comes from the route argument and never from growthTab.
 * After the user switches tabs, the two values can therefore differ.
 */
package com.ixmetra.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ixmetra.app.checkin.GrowthScreen
import java.time.LocalDate

/**
 * 成长页路由构造。
 *
 * 各回调均以 `remember` 缓存：切 tab 的回调以 [growthTab] 为键，导航回调以 NavController 为键。
 *
 * 入参：[growthTab] 为外部持有的 tab 状态，切 tab 时写回。
 */
internal class GrowthRoute(
    private val growthTab: MutableState<Int>,
    private val navController: NavHostController,
) {
    /**
     * Worked cases: a tab argument of "3" gives 3, while "abc" or no argument at all gives 1.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // tab 参数缺失或非数字时默认 1。
        val navTab = entry.arguments?.getString("tab")?.toIntOrNull() ?: 1
        // onGrantPro is a remembered empty lambda, so it does nothing from this route.
        // onWriteToday calls LocalDate.now() when the click fires, not during composition, so its
        // ISO yyyy-MM-dd route with ?edit=true names the current day even if the screen stays open
        // past midnight.
        GrowthScreen(
            initialTab = navTab,
            onTabChange = remember(growthTab) { { tab: Int -> growthTab.value = tab } },
            onOpenCourse = remember(navController) {
                { navController.navigate("course") { launchSingleTop = true } }
            },
            onUpgradePro = remember(navController) {
                { navController.navigate("pro_unlock") { launchSingleTop = true } }
            },
            onGrantPro = remember { {} },
            onOpenDayNote = remember(navController) {
                { date: String -> navController.navigate("day_note/$date") }
            },
            onWriteToday = remember(navController) {
                { navController.navigate("day_note/${LocalDate.now()}?edit=true") { launchSingleTop = true } }
            },
            onOpenAchievements = remember(navController) {
                // singleTop 防连点叠实例。
                { navController.navigate("achievements") { launchSingleTop = true } }
            },
            onOpenPoster = remember(navController) {
                // singleTop 防连点叠实例。
                { navController.navigate("poster") { launchSingleTop = true } }
            },
        )
    }
}
