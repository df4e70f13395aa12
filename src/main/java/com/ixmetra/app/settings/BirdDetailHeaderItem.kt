package com.ixmetra.app.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ixmetra.app.core.data.Bird

/**
 * 在 LazyColumn 中嵌入 DetailHeader 组件（BirdDetailScreen 的 itemContent 块）。
 */
internal class BirdDetailHeaderItem(
    private val bird: Bird,
    private val nameInput: MutableState<String>,
    private val showAvatarDialog: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        // Reading nameInput.value here makes this item recompose on every edit. The remembered
        // callbacks stay one instance across recompositions and keep writing to the states
        // captured on first composition.
        DetailHeader(
            photoPath = bird.hatchPhotoPath,
            name = nameInput.value,
            onNameChange = remember { { nameInput.value = it } },
            species = bird.species,
            onPhotoClick = remember { { showAvatarDialog.value = true } }
        )
    }
}
