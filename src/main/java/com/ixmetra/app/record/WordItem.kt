/*
 * Adapts one Word into a WordRow and binds each row callback to that Word. Play, delete-recording
 * and favorite actions go to the view model, while open-detail and rerecord go to the caller.
 */
package com.ixmetra.app.record

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.ixmetra.app.core.data.Word

/** 列表项：一行 WordRow。 */
@Composable
internal fun LazyItemScope.WordItem(
    word: Word,
    index: Int,
    vm: RecordViewModel,
    onOpenDetail: (Word) -> Unit,
    onRerecord: (Word) -> Unit,
    state: State<RecordViewModel.UiState>,
) {
    // Reading state.value here makes the item recompose on any UiState change; only the row whose
    // id matches shows as playing.
    val playing = state.value.playingWordId == word.id
    WordRow(
        word = word,
        index = index,
        playing = playing,
        onPlay = { vm.playListen(word) },
        onClick = { onOpenDetail(word) },
        onRerecord = { onRerecord(word) },
        onDeleteRecording = { vm.deleteRecording(word) },
        onToggleFavorite = { vm.toggleFavorite(word) },
    )
}
