/*
 * Shows the favorite button's text, one of two fixed labels picked by word.favorite, in
 * BirdColors.ink at 14 sp.
 */
package com.ixmetra.app.record

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import com.ixmetra.app.core.data.Word
import com.ixmetra.app.core.ui.BirdColors

@Composable
internal fun FavoriteButtonLabel(word: Word) {
    Text(
        if (word.favorite) "取消收藏" else "收藏",
        color = BirdColors.ink,
        fontSize = 14.sp
    )
}
