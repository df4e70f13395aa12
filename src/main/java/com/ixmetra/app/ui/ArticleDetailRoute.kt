/*
 * Reads the article id from the back-stack entry and shows the article screen with callbacks that
 * pop back or open another article on the same controller.
 */
package com.ixmetra.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.ixmetra.app.articles.ArticleDetailScreen

/** Navigation destination that shows one article, identified by the "id" argument. */
class ArticleDetailRoute(
            private val navController: NavHostController
        ) {
            @Composable
            operator fun invoke(
                scope: AnimatedContentScope,
                entry: NavBackStackEntry
            ) {
            val id = entry.arguments?.getString("id")
            // A missing argument bundle or "id" key gives null, and then nothing is composed, so
            // the destination stays blank.
            if (id != null) {
                // remember keeps each callback lambda stable across recompositions until the
                // controller changes.
                ArticleDetailScreen(
                    id = id,
                    onBack = remember(navController) { { navController.popBackStack() } },
                    onOpenArticle = remember(navController) { { rid -> navController.navigate("article/$rid") { launchSingleTop = true } } }
                )
            }
            }
        }
