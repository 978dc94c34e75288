package com.apple.android.music.playback

import java.io.File

/**
 * Scans the cache directory when the holder starts: every file already on disk is known to the
 * store again and counted against the cache's size limit.
 */
internal class PlaybackSyncContinuation(private val cacheHolder: PlaybackCacheHolder) {
    suspend fun run() {
        val store = cacheHolder.cacheStore
        val dir: File = store.store ?: return
        // Keys are paths in the directory, so an HLS asset's files (hls/<id>/<file>) are found again too.
        for (file in dir.walk()) {
            if (file.isFile) {
                val key = file.relativeTo(dir).path
                synchronized(store) {
                    store.filesByKey[key] = file
                    store.touchEntry(key)
                }
                cacheHolder.cacheControl.put(file, key)
            }
        }
    }
}
