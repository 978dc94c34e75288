package com.apple.android.music.playback

import com.apple.android.music.playback.player.MediaPlayerContext
import java.io.File

/**
 * The downloaded asset files of the cache directory, by cache key. Files handed out for a
 * download are told to the listener, which keeps them under the cache's size limit.
 */
class CacheStore(playerContext: MediaPlayerContext) {
    /** The player cache directory the cached files are written to (a key is a path in it, e.g. an HLS asset's "hls/<id>/<file>"); null without one. */
    @JvmField val store: File? = playerContext.getPlayerCacheDir()
    @JvmField val filesByKey = HashMap<String, File>()
    /** Cache keys in the order they were last used. */
    @JvmField val entries = LinkedHashSet<String>()
    /** Stream infos of the cached assets, by store id. */
    @JvmField val assets = HashMap<Long, StreamInfo>()
    @JvmField var closed = false
    private var listener: CacheListener? = null

    init {
        store?.mkdirs()
    }

    fun setListener(listener: CacheListener) {
        this.listener = listener
    }

    /** The file a download for key writes to; null without a cache directory. */
    @Synchronized
    fun fileFor(key: String): File? {
        val dir = store ?: return null
        val file = File(dir, key)
        file.parentFile?.mkdirs()
        filesByKey[key] = file
        touchEntry(key)
        listener?.storeFile(file, key)
        return file
    }

    @Synchronized
    fun getFile(key: String): File? = filesByKey[key] ?: store?.let { File(it, key) }

    @Synchronized
    fun touchEntry(key: String) {
        entries.remove(key)
        entries.add(key)
    }

    @Synchronized
    fun removeEntry(key: String) {
        entries.remove(key)
        listener?.removeEntry(key)
    }

    /** A reader opened key again: it becomes the most recently used entry. */
    fun release(key: String) {
        if (filesByKey.containsKey(key)) {
            touchEntry(key)
        }
    }

    companion object {
        @JvmStatic
        fun cacheKey(id: Long, type: Int, flavor: String): String = id.toString() + "_" + type + "_" + flavor
    }
}
