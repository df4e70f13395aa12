/*
 * Shows a bird's details, passing an optional bird id and callbacks for going back, calling goTab
 * with "growth/1", or opening the "bird" route without stacking a second copy on top.
 */
package com.ixmetra.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.ixmetra.app.settings.BirdDetailScreen

/** Navigation destination that shows a bird's details; a missing or non-positive "birdId" passes null. */
class BirdDetailRoute(
            private val navController: NavHostController
        ) {
            @Composable
            operator fun invoke(
                scope: AnimatedContentScope,
                entry: NavBackStackEntry
            ) {
            // Bundle.getLong gives 0 for an absent key, so takeIf turns that and any non-positive
            // id into null: no "birdId" gives null, 7 stays 7, and a missing bundle also gives
            // null.
            BirdDetailScreen(
                birdId = entry.arguments?.getLong("birdId")?.takeIf { it > 0 },
                onBack = remember(navController) { { navController.popBackStack() } },
                onOpenGrowth = remember(navController) {
                    { goTab(navController, "growth/1") }
                },
                onOpenCreate = remember(navController) {
                    { navController.navigate("bird") { launchSingleTop = true } }
                }
            )
            }
        }
