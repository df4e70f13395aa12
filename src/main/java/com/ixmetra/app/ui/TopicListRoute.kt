package com.ixmetra.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.ixmetra.app.articles.TopicListScreen

/** Navigation destination that shows the topic list. */
class TopicListRoute(
            private val navController: NavHostController
        ) {
            @Composable
            operator fun invoke(
                scope: AnimatedContentScope,
                it: NavBackStackEntry
            ) {
            // An article id goes into the "article/" route. launchSingleTop reuses an article
            // entry already on top rather than stacking another.
            TopicListScreen(
                onBack = remember(navController) { { navController.popBackStack() } },
                onOpenArticle = remember(navController) {
                    { rid ->
                        navController.navigate("article/$rid") { launchSingleTop = true }
                    }
                }
            )
            }
        }
