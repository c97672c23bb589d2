/*
 * Caches the recursive size of each directory by its path for up to 30 seconds. A fresh entry is
 * returned at once while one background thread recomputes the size and replaces the entry. A stale
 * or missing entry is computed on the calling thread and stored with the current time.
 */
package com.cyvazo.sdk.storage

import com.cisco.android.common.logger.Logger
import com.cisco.android.common.utils.extensions.safeSubmit
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import kotlin.time.Duration.Companion.seconds

internal object DirectorySizeCache {

    private val cacheTimeoutMillis = 30.seconds.inWholeMilliseconds
    private val sizeCache = ConcurrentHashMap<String, SizeCacheEntry>()
    private var calculationTask: Future<*>? = null
    private val calculationService: ExecutorService by lazy { Executors.newSingleThreadExecutor() }

    fun getDirectorySize(dir: File): Long {
        // A missing directory reports 0 and is neither walked nor cached.
        if (!dir.exists()) return 0L

        sizeCache[dir.path]?.let {
            if (System.currentTimeMillis() - it.timestamp <= cacheTimeoutMillis) {
                // Entry is still fresh: return it and refresh the size in the background
                if (calculationTask == null || calculationTask?.isDone == true) {
                    // Only one refresh runs at a time, so calls that arrive while a refresh is
                    // pending just return the cached size.
                    calculationTask = calculationService.safeSubmit {
                        try {
                            sizeCache[dir.path] = SizeCacheEntry(calculateSize(dir))
                        } catch (e: Throwable) {
                            Logger.e(8L, "SizeCache") { "Failed to calculate directory size" }
                        }
                    }
                }
                return it.size
            }
        }

        val size = calculateSize(dir)
        sizeCache[dir.path] = SizeCacheEntry(size)
        return size
    }

    private fun calculateSize(dir: File): Long {
        // The walk includes dir itself and every subdirectory, so their own length() values are
        // added to the file sizes.
        return dir.walkTopDown().sumOf { it.length() }
    }

    private data class SizeCacheEntry(
        val size: Long,
        val timestamp: Long = System.currentTimeMillis(),
    )
}
