/*
 * Tests DirectorySizeCache against a temporary tree. It covers the first count, the cached answer
 * right after a change, the refreshed count later, and zero for a missing directory.
 */
package com.cyvazo

import com.cyvazo.sdk.storage.DirectorySizeCache
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Test

class DirectorySizeCacheTest {

    private fun tree(): File {
        val root = Files.createTempDirectory("size").toFile()
        File(root, "a.bin").writeBytes(ByteArray(100))
        File(root, "sub").mkdir()
        File(root, "sub/b.bin").writeBytes(ByteArray(50))
        return root
    }

    // Files plus the lengths of the folders themselves
    private fun expected(root: File, files: Long) = files + root.length() + File(root, "sub").length()

    @Test
    fun sumsTheTreeAndAnswersFromTheCacheWhileItRefreshes() {
        val root = tree()
        val before = DirectorySizeCache.getDirectorySize(root)
        // 150 is the 100-byte file plus the 50-byte file.
        assertEquals(expected(root, 150), before)

        File(root, "sub/c.bin").writeBytes(ByteArray(25))
        // Fresh entry: the old size, with a recount started in the background
        assertEquals(before, DirectorySizeCache.getDirectorySize(root))

        // Polls every 20 ms, for up to 5 s, for the background recount. 175 adds the new 25-byte
        // file, and expected() rereads the folder lengths, which may change once c.bin exists.
        val deadline = System.currentTimeMillis() + 5000
        var size = DirectorySizeCache.getDirectorySize(root)
        while (size != expected(root, 175) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            size = DirectorySizeCache.getDirectorySize(root)
        }
        assertEquals(expected(root, 175), size)
    }

    @Test
    fun missingDirectoryIsZero() {
        assertEquals(0L, DirectorySizeCache.getDirectorySize(File(tree(), "missing")))
    }
}
