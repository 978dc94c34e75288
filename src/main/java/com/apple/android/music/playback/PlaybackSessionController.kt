/*
 * Manages one process-wide PlaybackCacheHolder: start creates it at most once, stop closes its
 * caches and waits for its update job, and reset stops then clears it so a later start builds a
 * fresh holder. Flavor lookups read the holder's caches under each cache store's own lock.
 */
package com.apple.android.music.playback

import com.apple.android.music.playback.player.MediaPlayerContext
import kotlinx.coroutines.runBlocking

object PlaybackSessionController {
    fun start(
        context: MediaPlayerContext,
        listener: PlaybackUpdateListener
    ) {
        // Unlocked fast path once the holder exists; the second check inside the lock stops two
        // racing callers from each creating one.
        if (PlaybackCacheHolder.instance != null) {
            return
        }
        synchronized(this) {
            if (PlaybackCacheHolder.instance == null) {
                PlaybackCacheHolder.instance = PlaybackCacheHolder(context, listener)
            }
        }
    }

    fun findAssetFlavor(assetInfo: StreamInfo): String? {
        val cacheStore = PlaybackCacheHolder.instance?.cacheStore
        if (cacheStore != null) {
            synchronized(cacheStore) { cacheStore.assets!! }
        }
        return null
    }

    fun checkFlavorAvailability(adamId: Long) {
        // The loop ends at the first flavor that leaves this false: a failed HLS delete, or any
        // non-HLS flavor.
        var anyAvailable = true
        for (flavor in AudioFlavors.AUDIO_FLAVORS_SORTED) {
            if (!anyAvailable) {
                break
            }
            anyAvailable = if (flavor == "HLS") {
                PlaybackCacheHolder.instance?.hlsAssetCache?.deleteAsset(adamId) == true
            } else {
                val cacheStore = PlaybackCacheHolder.instance?.cacheStore
                if (cacheStore != null) {
                    synchronized(cacheStore) { cacheStore.assets!! }
                }
                false
            }
        }
    }

    fun stop() {
        PlaybackCacheHolder.instance?.hlsAssetCache?.closed = true
        PlaybackCacheHolder.instance?.cacheStore?.let { cacheStore ->
            synchronized(cacheStore) { cacheStore.closed = true }
        }
        // Cancel comes before join, or join would wait for the job to end on its own; runBlocking
        // holds the calling thread until then.
        PlaybackCacheHolder.instance?.updateJob?.cancel()
        runBlocking {
            PlaybackCacheHolder.instance?.updateJob?.join()
        }
        PlaybackCacheHolder.instance?.updateJob = null
    }

    /** Stops the session and drops its holder, so the next start makes a new one. */
    @JvmStatic
    fun reset() {
        stop()
        synchronized(this) { PlaybackCacheHolder.instance = null }
    }
}
