/*
 * Animates a scroll to the bottom, since ScrollState clamps Int.MAX_VALUE to its maxValue.
 */
package com.ixmetra.app.articles

import androidx.compose.foundation.ScrollState

internal suspend fun scrollToEnd(scrollState: ScrollState) {
    scrollState.animateScrollTo(Int.MAX_VALUE)
}
