/*
 * Suspending job that calls releaseIfClosed on the holder's HLS asset cache.
 */
package com.apple.android.music.playback

internal class SyncJob constructor(private val cacheHolder: PlaybackCacheHolder) {
    suspend fun run() {
        cacheHolder.hlsAssetCache.releaseIfClosed()
    }
}
