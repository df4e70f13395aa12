/*
 * Wires each navigation callback of HomeScreen to a route on the shared NavHostController. Most
 * callbacks call navigate with launchSingleTop, while tab-level targets go through goTab. Nothing
 * navigates until HomeScreen invokes one of these callbacks, and route strings are built only at
 * that moment.
 */
package com.ixmetra.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import java.time.LocalDate

internal class MainScreenHomeDestination(
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(backStackEntry: NavBackStackEntry) {
        // Each lambda is remembered with navController as key, so HomeScreen gets the same
        // instances across recompositions until the controller changes.
        HomeScreen(
            onNavigateFlock = remember(navController) { { navController.navigate("flock") {
                    launchSingleTop = true
                } } },
            onNavigateBirdDetail = remember(navController) { { navController.navigate("bird_detail/-1") {
                    launchSingleTop = true
                } } },
            onNavigateSpeak = remember(navController) { { goTab(navController, "record_lib") } },
            onNavigateSpeakLearned = remember(navController) { { navController.navigate("record_lib?learned=true") {
                    launchSingleTop = true
                } } },
                onNavigateLedger = remember(navController) { { goTab(navController, "growth/0") } },
            onNavigateCourse = remember(navController) { { navController.navigate("course") {
                    launchSingleTop = true
                } } },
            onNavigateCreateBird = remember(navController) { { navController.navigate("bird") {
                    launchSingleTop = true
                } } },
            onNavigateRecordGuide = remember(navController) { { navController.navigate("record_guide/new") {
                    launchSingleTop = true
                } } },
                onRecentArticleTap = remember(navController) { { id -> navController.navigate("article/$id") {
                        launchSingleTop = true
                    } } },
                onNavigateArticles = remember(navController) { { goTab(navController, "articles") } },
                onNavigateReview = remember(navController) { { goTab(navController, "growth/2") } },
                onNavigateReminders = remember(navController) { { navController.navigate("reminders") {
                        launchSingleTop = true
                    } } },
            onNavigateQuickTools = remember(navController) { { navController.navigate("quick_tools") {
                    launchSingleTop = true
                } } },
            onNavigateRecentDiaryDate = remember(navController) { { date ->
                    navController.navigate("day_note/$date") {
                        launchSingleTop = true
                    }
                } },
                onNavigateTodayDiary = remember(navController) { { navController.navigate("day_note/${LocalDate.now()}?edit=true") {
                        launchSingleTop = true
                    } } },
            onNavigateGrowth = remember(navController) { { goTab(navController, "growth/1") } }
        )
    }
}
