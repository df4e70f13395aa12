/*
 * Draws a 20dp gray-blue eye icon whose glyph and spoken label follow the shared show state, which
 * it only reads and never writes.
 */
package com.ixmetra.app.settings

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixmetra.app.core.ui.BirdColors

// Trailing icon of the password field that toggles its visibility.
@Composable
internal fun AuthFieldIcon(show: MutableState<Boolean>) {
    // When show is true, the open-eye glyph appears and the label reads "hide password"; when
    // false, the crossed-out eye appears with "show password".
    Icon(
        imageVector = if (show.value) Icons.Filled.Visibility else Icons.Filled.VisibilityOff,
        contentDescription = if (show.value) "隐藏密码" else "显示密码",
        modifier = Modifier.size(20.dp),
        tint = BirdColors.grayBlue,
    )
}
