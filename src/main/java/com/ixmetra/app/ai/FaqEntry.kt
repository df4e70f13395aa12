/*
 * Holds a list of keywords together with one answer string.
 */
package com.ixmetra.app.ai

internal data class FaqEntry(val keywords: List<String>, val answer: String)
