/*
 * Shows the reminder settings screen and routes its callbacks through the shared
 * NavHostController. Back pops the stack, the schedule link opens the schedule, and the battery
 * link opens a guide chosen by device brand.
 */
package com.ixmetra.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ixmetra.app.schedule.detectBrandKey
import com.ixmetra.app.settings.ReminderScreen

/**
 * 提醒页路由构造：onBack=popBackStack；onOpenSchedule 导向课表；
 * onOpenBatteryReliability 按当前机型品牌进入电池白名单引导。
 */
internal class ReminderRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, it: NavBackStackEntry) {
        ReminderScreen(
            onBack = remember(navController) { { navController.popBackStack() } },
            onOpenSchedule = remember(navController) { { navController.navigate("schedule") { launchSingleTop = true } } },
            onOpenBatteryReliability = remember(navController) {
                {
                    // detectBrandKey runs on each click rather than once per composition, so the
                    // brand key is looked up fresh every time.
                    val brand = detectBrandKey()
                    // The key goes into the path unescaped, so a key "xyz" gives
                    // "battery_guide/xyz". launchSingleTop avoids a duplicate guide entry on
                    // repeated taps.
                    navController.navigate("battery_guide/$brand") { launchSingleTop = true }
                }
            },
        )
    }
}
