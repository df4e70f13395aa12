/*
 * Shows the article list and maps its callbacks to navigation: back pops the stack, an article id
 * becomes an "article/" route, and topics open "topic_list".
 */
package com.ixmetra.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.ixmetra.app.articles.ArticlesScreen

/** Navigation destination that shows the article list. */
class ArticlesRoute(
            private val navController: NavHostController
        ) {
            @Composable
            operator fun invoke(
                scope: AnimatedContentScope,
                it: NavBackStackEntry
            ) {
            // Callbacks are remembered per controller, keeping the same instances across
            // recompositions.
            ArticlesScreen(
                onBack = remember(navController) { { navController.popBackStack() } },
                onOpenArticle = remember(navController) { { rid -> navController.navigate("article/$rid") } },
                onOpenTopics = remember(navController) {
                    {
                        navController.navigate("topic_list") {
                            // Unlike the article callback, this reuses a "topic_list" entry
                            // already on top rather than pushing another.
                            launchSingleTop = true
                        }
                    }
                }
            )
            }
        }
