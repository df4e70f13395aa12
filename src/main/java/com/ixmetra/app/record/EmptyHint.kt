/*
 * Shows a centered placeholder in a lazy list item when there is nothing to list: a mascot image
 * above a hint line chosen by the current filter label. It only reads the filter state and never
 * writes it, so the hint changes when the filter changes.
 */
package com.ixmetra.app.record

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixmetra.app.R
import com.ixmetra.app.core.ui.BirdColors

/** 空列表提示。 */
@Composable
internal fun LazyItemScope.EmptyHint(filter: MutableState<String>) {
    val f = filter.value
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Decorative only, so it has no content description; Crop fills the 72dp square.
        Image(
            painter = painterResource(R.drawable.mascot_bird),
            contentDescription = null,
            modifier = Modifier.size(72.dp),
            contentScale = ContentScale.Crop,
        )
        Spacer(Modifier.height(8.dp))
        // Exact string match on the filter label: "收藏" and "已学会" each get their own guidance, and
        // any other label falls back to the generic text.
        val msg = when (f) {
            "收藏" -> "还没有收藏的句子，点句子右侧菜单可收藏"
            "已学会" -> "还没有学会的句子，去「训练一句话」里标记吧"
            else -> "这里还没有句子"
        }
        Text(text = msg, color = BirdColors.inkSoft, fontSize = 14.sp)
    }
}
