package com.apple.android.music.playback

import java.io.File

/**
 * Scans the cache directory when the holder starts: every file already on disk is known to the
 * store again and counted against the cache's size limit.
 */
internal class PlaybackSyncContinuation(private val cacheHolder: PlaybackCacheHolder) {
    suspend fun run() {
        val store = cacheHolder.playbackEventSource
        val files: Array<File> = store.store?.listFiles() ?: return
        for (file in files) {
            if (file.isFile) {
                synchronized(store) {
                    store.filesByKey[file.name] = file
                    store.touchEntry(file.name)
                }
                cacheHolder.playerStateTracker.put(file, file.name)
            }
        }
    }
}
