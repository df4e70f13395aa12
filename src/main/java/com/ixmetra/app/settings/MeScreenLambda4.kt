package com.ixmetra.app.settings

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixmetra.app.AppContainer
import kotlinx.coroutines.CoroutineScope

/**
 * Holds every value the list builder reads so the whole list body can be handed over as one
 * LazyListScope function. The MutableState flags are shared references, so writes made inside the
 * list reach the caller.
 */
internal class MeScreenLambda4(
    private val onOpenProUnlock: () -> Unit,
    private val state: State<SettingsViewModel.UiState>,
    private val avatarOpen: MutableState<Boolean>,
    private val onGoCreate: () -> Unit,
    private val onOpenBirdDetail: (Long) -> Unit,
    private val vm: SettingsViewModel,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val proOpen: MutableState<Boolean>,
    private val onOpenSettings: () -> Unit,
    private val onOpenFeedback: () -> Unit,
    private val fontOpen: MutableState<Boolean>,
    private val onLogout: () -> Unit,
    private val onOpenAbout: () -> Unit,
    private val context: Context,
    private val onOpenFontScale: () -> Unit,
    private val themeOpen: MutableState<Boolean>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(listScope: LazyListScope) {
        // Most parameters are () -> Unit, so swapped arguments still compile; keep this order in
        // step with meScreenListContent.
        meScreenListContent(
            onOpenProUnlock,
            state,
            avatarOpen,
            onGoCreate,
            onOpenBirdDetail,
            vm,
            scope,
            container,
            proOpen,
            onOpenSettings,
            onOpenFeedback,
            fontOpen,
            onLogout,
            onOpenAbout,
            context,
            onOpenFontScale,
            themeOpen,
            listScope,
        )
    }
}
