/*
 * Shows the record button's text, one of two fixed labels picked by the recorded flag, in
 * BirdColors.ink at 14 sp.
 */
package com.ixmetra.app.record

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.ixmetra.app.core.ui.BirdColors

@Composable
internal fun RecordButtonLabel(recorded: Boolean) {
    Text(
        if (recorded) "重录" else "去录音",
        color = BirdColors.ink,
        fontSize = 14.sp
    )
}
