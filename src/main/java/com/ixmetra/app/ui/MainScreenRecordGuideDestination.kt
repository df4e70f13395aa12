/*
 * Shows the record guide for the word named in the back-stack argument. When recording starts, the
 * guide is replaced by the record task for that word.
 */
package com.ixmetra.app.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ixmetra.app.record.RecordGuideScreen

internal class MainScreenRecordGuideDestination(
    private val navController: NavHostController
) {
    @Composable
    fun AnimatedContentScope.Content(entry: NavBackStackEntry) {
        val wordId = entry.arguments?.getString("wordId") ?: ""
        // A missing argument becomes an empty string, and both that and "new" count as no stored
        // word, so record_guide/new passes null.
        val isNew = wordId == "new" || wordId.isBlank()
        RecordGuideScreen(
            storedWordId = if (isNew) null else wordId,
            onStartRecord = remember(navController, wordId) { { navigateToRecordTask(navController, wordId) } }
        )
    }

    private fun navigateToRecordTask(navController: NavHostController, wordId: String) {
        // The raw wordId is forwarded, including new or empty. The inclusive popUpTo removes the
        // guide, so pressing back skips it.
        navController.navigate("record_task/$wordId") {
            popUpTo("record_guide/{wordId}") { inclusive = true }
            launchSingleTop = true
        }
    }
}
