/*
 * Keeps an LRU index of cached media files whose size limit follows the player context's asset
 * cache size. The limit is read in bytes and held in KB, and a limit of zero leaves no cache at
 * all. Every cache access is made under the instance lock. onAssetCacheSizeChanged creates,
 * resizes or tears down the cache, while evictions and a full clear are passed on to the
 * CacheListener. A separate map counts references per store id. A companion helper rebuilds an
 * AssetInfo from the HLS data or the .nfo file next to a cached file.
 */
package com.apple.android.music.playback

import com.apple.android.music.playback.FileNameUtils.isM3u8File
import com.apple.android.music.playback.FileNameUtils.isNfoFile
import com.apple.android.music.playback.player.MediaPlayerContext
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Registers itself with the player context in init, so size changes reach onAssetCacheSizeChanged
 * for as long as the context holds it.
 */
class MediaAssetCacheControl(private val playerContext: MediaPlayerContext) : QueueDatabaseProvider {
    /**
     * Optional: with none set, eviction and clear notices go nowhere.
     */
    private var listener: CacheListener? = null

    /**
     * Null whenever the configured size is 0 KB, and in that state put, touch and removeFromCache
     * do nothing.
     */
    private var cache: MediaAssetLruCache? = null

    // This is a map of cached assets to their ref cnt, this map can grow while the player is running unlike the cache
    // above that has a max size
    private val cachedAssetRefCounts: MutableMap<Long, AtomicInteger> = ConcurrentHashMap()

    /**
     * In KB, and 0 when there is no cache. put, touch and removeFromCache test it before reaching
     * the cache.
     */
    val cacheMaxSize: Int
        get() = synchronized(this) {
            cache?.maxSize() ?: 0
        }

    init {
        playerContext.addAssetCacheSizeListener(this)
        // Read before createCache so that a zero or negative context size leaves the cache null.
        val sizeInKB = assetCacheSizeInKB
        val msg = "MediaAssetCacheControl init() inBytes: " + playerContext.getAssetCacheSize() +
                " inKiloBytes: " + sizeInKB
        createCache(sizeInKB)
    }

    fun touch(key: String) {
        synchronized(this) {
            // .nfo and .m3u8 keys are never put in the LRU, so touching them is skipped.
            if (!isNfoFile(key) && !isM3u8File(key)) {
                val msg = "touch cache key = $key"
                if (cacheMaxSize > 0) {
                    val debugLog = describeCacheState(null, key)
                    val msg2 = "touch debugLog: $debugLog"
                    try {
                        // a get moves the entry to the most recently used position
                        cache?.get(key)
                    } catch (iae: IllegalStateException) {
                        //add some debugging info to the exception message
                        throw IllegalStateException("${iae.message}; extra info: $debugLog", iae)
                    }
                }
            }
        }
    }

    fun removeFromCache(value: File, key: String) {
        synchronized(this) {
            if (!isNfoFile(key) && !isM3u8File(key) && cacheMaxSize > 0) {
                try {
                    val prevCacheSize = cache?.size()
                    val removed = cache?.remove(key)

                    val msg = "remove() name = ${value.name}, sizeInKB = ${value.length() / 1024}" +
                            " prevCacheSize = $prevCacheSize KB newCacheSize = ${cache?.size()} KB"
                } catch (iae: IllegalStateException) {
                    //add some debugging info to the exception message
                    val debugLog = describeCacheState(null, key)
                    // Rethrown with the size and counters attached, and the original exception
                    // kept as the cause.
                    throw IllegalStateException("${iae.message}; extra info: $debugLog", iae)
                }
            }
        }
    }

    fun put(value: File, key: String) {
        synchronized(this) {
            if (!isNfoFile(key) && !isM3u8File(key) && cacheMaxSize > 0) {
                cache?.put(key, value)
            }
        }
    }

    /**
     * Unlike removeFromCache, it applies no file-type or size checks; it does nothing only when
     * the cache is null.
     */
    fun remove(key: String) {
        synchronized(this) {
            cache?.remove(key)
        }
    }

    /** An entry the LRU cache pushed out: the listener drops its file. */
    fun onEvicted(key: String, value: File) {
        listener?.evictFile(key, value)
    }

    private fun createCache(sizeInKB: Int) {
        // For example, 0 KB leaves cache null and cacheMaxSize at 0.
        if (sizeInKB > 0) {
            cache = MediaAssetLruCache(sizeInKB, this)
        }
    }

    /**
     * A cache that does not exist and a size above 0, say 2048 KB, creates a new cache. A size of
     * 0 evicts everything, tells the listener to clear and drops the cache; the listener is told
     * even if no cache existed. Otherwise a size that differs from the current max, say 1024 to
     * 2048, resizes the cache in place. An unchanged size does nothing.
     */
    override fun onAssetCacheSizeChanged() {
        synchronized(this) {
            val newCacheSizeInKB = assetCacheSizeInKB
            if (cache == null && newCacheSizeInKB > 0) {
                val msg = "onAssetCacheSizeChanged() ENABLE CACHE newCacheSize: $newCacheSizeInKB KB"
                createCache(newCacheSizeInKB)
            } else if (newCacheSizeInKB == 0) {
                //Need to disable cache
                if (cache != null) {
                    cache!!.evictAll()
                }
                //Notify the listener that the cache was disabled
                listener?.clearAll()
                cache = null
            } else if (newCacheSizeInKB != cacheMaxSize) {
                // Need to resize
                val msg = "onAssetCacheSizeChanged() RESIZE  currentMaxSize: $cacheMaxSize KB" +
                        " newMaxSize: $newCacheSizeInKB"
                cache?.resize(newCacheSizeInKB)
            }
        }
    }

    private val assetCacheSizeInKB: Int
        get() {
            // Integer division truncates: 1,572,864 bytes gives 1536 KB, while 1023 bytes gives 0
            // and so disables the cache.
            val kiloBytes = (playerContext.getAssetCacheSize() / 1024L).toInt()
            return Math.max(kiloBytes, 0)
        }

    /**
     * Every field prints as null when there is no cache; file is null in each call shown here.
     */
    private fun describeCacheState(file: File?, key: String?): String {
        val maxSizeInKB = cache?.maxSize()
        val currentSizeInKB = cache?.size()
        val createCount = cache?.createCount()
        val evictionCount = cache?.evictionCount()
        val putCount = cache?.putCount()
        val hitCount = cache?.hitCount()
        val missCount = cache?.missCount()
        return "maxSizeInKB = $maxSizeInKB currentSizeInKB = $currentSizeInKB" +
                " key = $key file = $file createCount = $createCount evictionCount = $evictionCount" +
                " putCount = $putCount hitCount = $hitCount missCount = $missCount"
    }

    /**
     * Decrements the store id's count and drops the entry when the count reaches zero: a count of
     * 2 becomes 1 and stays, while 1 becomes 0 and is removed. Returns true only if the id was
     * being counted.
     */
    fun removeAssetIdFromCache(mediaAssetInfo: AssetInfo): Boolean {
        synchronized(this) {
            if (cachedAssetRefCounts.containsKey(mediaAssetInfo.storeId)) {
                val refCount: AtomicInteger? = cachedAssetRefCounts[mediaAssetInfo.storeId]
                if (refCount?.decrementAndGet() == 0) {
                    cachedAssetRefCounts.remove(mediaAssetInfo.storeId)
                }
                return true
            } else {
                val msg = "removeAssetIdFromCache() Item was not marked as cached." +
                        " storeId: " + mediaAssetInfo.storeId
            }
        }
        return false
    }

    fun setListener(listener: CacheListener) {
        this.listener = listener
    }

    companion object {

        /**
         * A file with no parent directory yields an empty AssetInfo.
         */
        fun parseMediaAssetInfoFromFile(file: File): AssetInfo {
            val msg = "parseMediaAssetInfoFromFile() called with: file = $file"
            val parent = file.parent ?: return AssetInfo()

            // The marker is lowercase, so only a path segment spelled exactly "/hls/" counts as
            // the HLS cache.
            val isHlsCache = file.path.contains(File.separator + "HLS".lowercase(Locale.ROOT) + File.separator)
            val msg2 = "parseMediaAssetInfoFromFile() isHlsCache: $isHlsCache"
            if (isHlsCache) {
                // HLS data is deserialized from the file's directory, and a store id that is not
                // numeric becomes 0.
                val cacheEntry = MediaHlsAssetData.FACTORY.deserialize(File(parent))
                return AssetInfo(
                    cacheEntry.playbackStoreId.toLongOrNull() ?: 0L,
                    cacheEntry.adamIdAsLong,
                    "HLS",
                    cacheEntry.endpointType, 1, 1)
            }

            //derive .nfo file name from the media file name
            val nfoFileName = file.name.substringBefore(".") + ".nfo"
            // Everything after the first dot is cut off, so "a.b.m4a" looks for "a.nfo" in the
            // same directory.
            val nfoFile = File(parent, nfoFileName)
            val parsedMediaAssetInfo = AssetInfo()
            try {
                parsedMediaAssetInfo.readFrom(FileInputStream(nfoFile))
            } catch (ioe: IOException) {
                // a missing or unreadable .nfo file leaves the asset info empty
            }

            return parsedMediaAssetInfo
        }
    }
}
