/*
 * Renders StartSteps with three navigation callbacks for creating, the record guide and the
 * ledger, and reads no UiState, so its output does not depend on home state.
 */
package com.ixmetra.app.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Home list item that shows the getting-started steps. */
internal class StartStepsItem(
    private val onGoCreate: () -> Unit,
    private val onGoRecordGuide: () -> Unit,
    private val onGoLedger: () -> Unit,
) {

    @Composable
    fun invoke(item: LazyItemScope) {
        StartSteps(onGoCreate, onGoRecordGuide, onGoLedger)
    }
}
