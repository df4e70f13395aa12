/*
 * Wraps the write-today call-to-action card as a lazy-list item. It is a full-width CardSurface
 * with 16dp padding, its click handler is the caller's onWriteToday callback, and its body is
 * WriteCardContent.
 */
package com.ixmetra.app.checkin

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixmetra.app.core.ui.CardSurface

// 写今日 CTA
class GrowthScreenWriteCardItem(
    private val onWriteToday: () -> Unit
) {
    @Composable
    operator fun LazyItemScope.invoke() {
                    CardSurface(
                        Modifier.fillMaxWidth(),
                        padding = 16.dp,
                        onClick = onWriteToday
                    ) { WriteCardContent() }
    }
}
