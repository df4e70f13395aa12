/*
 * Passes one fixed USER-kind question to MessageRow, for use as a lazy list item.
 */
package com.ixmetra.app.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.SampleQuestionItem() {
    MessageRow(ChatMsg(MsgKind.USER, "我刚买了一只玄凤鹦鹉，前几天需要注意什么？"))
}
