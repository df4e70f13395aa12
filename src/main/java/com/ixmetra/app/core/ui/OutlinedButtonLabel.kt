/*
 * Returns row content that shows the given label in 13sp text.
 */
package com.ixmetra.app.core.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/**
 * Without a color argument, Text takes its color from the surrounding content color.
 */
internal fun OutlinedButtonLabel(label: String): @Composable RowScope.() -> Unit = {
    Text(label, 
        fontSize = 13.sp,
    )
}
