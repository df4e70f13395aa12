/*
 * Shows the privacy screen opened on its "policy" view, with a back callback that pops the
 * controller's stack.
 */
package com.ixmetra.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.ixmetra.app.core.ui.PrivacyScreen

/** Navigation destination that shows the privacy policy. */
class PrivacyRoute(
            private val navController: NavHostController
        ) {
            @Composable
            operator fun invoke(
                scope: AnimatedContentScope,
                it: NavBackStackEntry
            ) {
            // The initial view is fixed here; nothing from the back-stack entry is read.
            PrivacyScreen(
                initialView = "policy",
                onBack = remember(navController) { { navController.popBackStack() } }
            )
            }
        }
