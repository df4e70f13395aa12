/*
 * Reads a date and an edit flag from the back-stack entry and shows that day's note with a back
 * callback.
 */
package com.ixmetra.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.ixmetra.app.checkin.DayNoteScreen

/** Navigation destination that shows the note of the day given by the "date" argument. */
class DayNoteRoute(
            private val navController: NavHostController
        ) {
            @Composable
            operator fun invoke(
                scope: AnimatedContentScope,
                entry: NavBackStackEntry
            ) {
            val date = entry.arguments?.getString("date")
            // Without a "date" argument nothing is composed.
            if (date != null) {
                // An absent "edit" key already reads as false; the elvis covers a missing bundle,
                // so both open in view mode.
                DayNoteScreen(
                    date = date,
                    onBack = remember(navController) { { navController.popBackStack() } },
                    startInEdit = entry.arguments?.getBoolean("edit") ?: false
                )
            }
            }
        }
