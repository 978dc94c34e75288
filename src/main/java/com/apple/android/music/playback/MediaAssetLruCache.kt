package com.apple.android.music.playback

import android.util.LruCache
import java.io.File

/**
 * The cached media files by cache key, sized in KB. An entry pushed out by the size limit is
 * handed to the cache control, which has its file removed.
 */
class MediaAssetLruCache(maxSizeInKB: Int, private val control: MediaAssetCacheControl) :
    LruCache<String, File>(maxSizeInKB) {

    override fun sizeOf(key: String, value: File): Int = Math.max(1L, value.length() / 1024L).toInt()

    override fun entryRemoved(evicted: Boolean, key: String, oldValue: File, newValue: File?) {
        if (evicted) {
            control.onEvicted(key, oldValue)
        }
    }
}
