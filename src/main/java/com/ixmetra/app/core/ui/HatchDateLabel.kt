/*
 * Builds row content that shows the hatch date, or an optional-field prompt while none is set.
 */
package com.ixmetra.app.core.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/**
 * Reading hatch.value inside the lambda makes the text recompose whenever the state changes.
 */
internal fun HatchDateLabel(hatch: MutableState<String?>): @Composable RowScope.() -> Unit = {
    Text(
        if (hatch.value == null) "出壳日期（可选）" else "出壳日期：${hatch.value}",
        color = BirdColors.tealDeep, fontSize = 13.sp
    )
}
