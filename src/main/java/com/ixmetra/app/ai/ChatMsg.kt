/*
 * Holds one chat message's text and whether the AI or user sent it.
 */
package com.ixmetra.app.ai

internal data class ChatMsg(val kind: MsgKind, val text: String)
