/*
 * Checks byte-count formatting on fixed values, then the summed size of the app's cache and files
 * directories after writing known files into them under Robolectric.
 */
package com.ixmetra.app.settings

import com.ixmetra.app.TestSupport
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageSizeTest {
    @Test fun sizesAreSummedAndFormatted() {
        assertEquals("0 B", 0L.formatSize())
        assertEquals("1023 B", 1023L.formatSize())
        assertEquals("1.5 KB", 1536L.formatSize())
        assertEquals("5.0 MB", (5L * 1024 * 1024).formatSize())
        assertEquals("2.00 GB", (2L * 1024 * 1024 * 1024).formatSize())
        val app = TestSupport.app
        // Wiping both directories first leaves only the two files written here: 1024 + 512 = 1536
        // bytes, with the 512 inside a subdirectory, so dirSize must descend into folders.
        app.cacheDir.deleteRecursively(); app.filesDir.deleteRecursively()
        File(app.cacheDir.apply { mkdirs() }, "a").writeBytes(ByteArray(1024))
        File(File(app.filesDir, "sub").apply { mkdirs() }, "b").writeBytes(ByteArray(512))
        assertEquals(1536L, app.cacheDir.dirSize() + app.filesDir.dirSize())
        assertEquals("1.5 KB", runBlocking { appStorageSize(app) })
    }
}
