package com.ixmetra.app.checkin

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Adapts growthScreenLazyList to a LazyListScope receiver lambda by holding every captured state
 * and callback as a field.
 */
class GrowthScreenLazyListLambda(
    private val showDialog: MutableState<com.ixmetra.app.core.ui.MilestoneDraft?>,
    private val onPick: (GrowthDay) -> Unit,
    private val growth: State<GrowthState>,
    private val onLoad: () -> Unit,
    private val vm: CheckinViewModel,
    private val onSelect: (GrowthDay) -> Unit,
    private val selectedDay: MutableState<GrowthDay?>,
    private val showDetail: MutableState<Boolean>,
    private val pendingReward: MutableState<Reward?>,
    private val showCelebration: MutableState<Boolean>,
    private val onShare: () -> Unit,
    private val message: MutableState<String?>,
    private val onDismiss: () -> Unit,
    private val onSubmit: () -> Unit,
    private val confirmed: MutableState<Boolean?>
) : Function1<LazyListScope, Unit> {
    override fun invoke(p1: LazyListScope) {
        // Arguments must keep growthScreenLazyList's parameter order, with the scope always passed
        // last.
        com.ixmetra.app.checkin.growthScreenLazyList(showDialog, onPick, growth, onLoad, vm, onSelect, selectedDay, showDetail, pendingReward, showCelebration, onShare, message, onDismiss, onSubmit, confirmed, p1)
    }
}
