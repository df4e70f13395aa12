package com.ixmetra.app.ai

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Always shows the same AI greeting, independent of any chat state.
 */
@Composable
internal fun LazyItemScope.AiGreetingItem() {
    MessageRow(
        ChatMsg(
            MsgKind.AI,
            "你好！我是你的专属 AI 养鸟助手。有什么我可以帮你的吗？无论是日常喂养、健康护理，还是行为训练，都可以问我哦。"
        )
    )
}
