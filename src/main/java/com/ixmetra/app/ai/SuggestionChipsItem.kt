package com.ixmetra.app.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

/**
 * Keeps the first send for each scope; lambdas passed on later recompositions are ignored until
 * scope changes.
 */
@Composable
internal fun LazyItemScope.SuggestionChipsItem(
    scope: CoroutineScope,
    send: (String) -> Unit
) {
    // The send callback captures the coroutine scope, so it is remembered per scope.
    SuggestionChips(remember(scope) { send })
}
