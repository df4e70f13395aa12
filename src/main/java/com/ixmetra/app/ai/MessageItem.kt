package com.ixmetra.app.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun LazyItemScope.MessageItem(index: Int, messages: MutableState<List<ChatMsg>>) {
    // index must be within messages.value; reading value here recomposes this item when the list
    // changes.
    MessageRow(messages.value[index])
}
