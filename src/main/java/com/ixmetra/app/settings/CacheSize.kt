package com.ixmetra.app.settings

import android.content.Context

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Disk walk of cacheDir plus filesDir stays off the main thread.
 */
suspend fun cacheSize(context: Context): String = withContext(Dispatchers.IO) {
    val bytes = listOf(context.cacheDir, context.filesDir).sumOf { it.dirSize() }
    bytes.formatSize()
}
