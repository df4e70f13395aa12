/*
 * Shows the create-bird screen; its only navigation is a back callback that pops the current entry
 * off the controller's stack.
 */
package com.ixmetra.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.ixmetra.app.settings.CreateBirdScreen

/** Navigation destination that shows the create-bird screen. */
class CreateBirdRoute(
            private val navController: NavHostController
        ) {
            @Composable
            operator fun invoke(
                scope: AnimatedContentScope,
                it: NavBackStackEntry
            ) {
            // remember ties the lambda to the controller, so recomposition reuses it unless the
            // controller changes.
            CreateBirdScreen(
                onBack = remember(navController) { { navController.popBackStack() } }
            )
            }
        }
