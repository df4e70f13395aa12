/*
 * Measures the app's cache and files folders off the main thread on the IO dispatcher, then turns
 * the byte total into a short readable label.
 */
package com.ixmetra.app.settings

import android.content.Context

import java.io.File
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun appStorageSize(context: Context): String = withContext(Dispatchers.IO) {
    // Only these two folder trees are counted. For example, 3 MB in cache plus 2 MB in files gives
    // 5 MB, which formats as "5.0 MB".
    val bytes = listOf(context.cacheDir, context.filesDir).sumOf { it.dirSize() }
    bytes.formatSize()
}

/** Bytes of every file under this folder (0 for a missing one). */
fun File.dirSize(): Long = walkTopDown().filter { it.isFile }.sumOf { it.length() }

/** 1023 → "1023 B", 1536 → "1.5 KB", 5 * 1024 * 1024 → "5.0 MB". */
fun Long.formatSize(): String = when {
    this < 1024 -> "$this B"
    this < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", this / 1024.0)
    this < 1024L * 1024 * 1024 -> String.format(Locale.US, "%.1f MB", this / (1024.0 * 1024))
    else -> String.format(Locale.US, "%.2f GB", this / (1024.0 * 1024 * 1024))
}
