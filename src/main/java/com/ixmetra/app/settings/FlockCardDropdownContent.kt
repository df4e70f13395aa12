/*
 * Renders overflow menu entries for a card: an edit entry that closes the menu and runs onClick,
 * and, only when a delete callback exists, a delete entry that closes the menu and raises the
 * confirmDelete flag; both flags are caller-owned state.
 */
package com.ixmetra.app.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Dropdown menu items for the bird card overflow (more) menu.
 */
internal class FlockCardDropdownContent(
    private val onClick: () -> Unit,
    private val onDeleteBird: (() -> Unit)?,
    private val menuOpen: MutableState<Boolean>,
    private val confirmDelete: MutableState<Boolean>,
) {
    /**
     * As a ColumnScope extension operator, it can be invoked inside a column-scoped menu content
     * lambda.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        DropdownMenuItem(
            text = { Text("编辑") },
            onClick = {
                menuOpen.value = false
                onClick()
            },
        )
        // When onDeleteBird is null, only the edit entry appears; onDeleteBird is never called
        // here.
        if (onDeleteBird != null) {
            // Deletion is confirmed in a separate dialog, not performed here.
            DropdownMenuItem(
                text = { Text("删除") },
                onClick = {
                    menuOpen.value = false
                    confirmDelete.value = true
                },
            )
        }
    }
}
