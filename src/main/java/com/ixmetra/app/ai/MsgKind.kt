/*
 * Marks a ChatMsg as sent by the AI or by the user.
 */
package com.ixmetra.app.ai

internal enum class MsgKind { AI, USER }
