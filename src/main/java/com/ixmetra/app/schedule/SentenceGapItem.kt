/*
 * Wraps the sentence-gap picker in a SectionCard as one lazy list item, passing the Context
 * through because the card needs it for a toast.
 */
package com.ixmetra.app.schedule

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

/** 句间停顿间隔。 */
@Composable
internal fun LazyItemScope.SentenceGapItem(
    state: State<ScheduleViewModel.UiState>,
    vm: ScheduleViewModel,
    context: Context,
) {
    SectionCard {
        SentenceGapSectionCard(state = state, vm = vm, context = context)
    }
}
