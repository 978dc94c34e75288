/*
 * Builds the playback caches and starts background work on them. The constructor creates the cache
 * control, the cache store and the HLS asset cache, and attaches one shared CacheListener to all
 * three. It then launches LaunchPlaybackJobs on the IO dispatcher and registers a
 * ScanCompletionHandler, which runs when that job finishes, fails or is cancelled.
 */
package com.apple.android.music.playback

import com.apple.android.music.playback.player.MediaPlayerContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class PlaybackCacheHolder(playerContext: MediaPlayerContext, playbackEventListener: PlaybackUpdateListener) {
    val cacheControl = MediaAssetCacheControl(playerContext);
    val cacheStore = CacheStore(playerContext)
    @JvmField val hlsAssetCache = HlsAssetCache(playerContext)
    var updateJob: Job? = null
    init {
        val cacheListener = CacheListener(this, playbackEventListener)
        cacheStore.setListener(cacheListener)
        hlsAssetCache.setListener(cacheListener)
        cacheControl.setListener(cacheListener)
        updateJob = CoroutineScope(Dispatchers.IO).launch { LaunchPlaybackJobs(this, this@PlaybackCacheHolder).run() }
        (updateJob)?.invokeOnCompletion(ScanCompletionHandler(playbackEventListener))
    }

    companion object {
        /**
         * Volatile, so findItem on any thread sees a holder that another thread has published.
         */
        @Volatile @JvmField var instance: PlaybackCacheHolder? = null;
        fun findItem(clientId: Long, itemId: Int, playbackUrl: String): StreamInfo? {
            // Returns null at once when no holder has been published.
            val cacheAssets = instance?.cacheStore?: return null
            synchronized(cacheAssets) {
                // Only dereferences the asset map; no cached stream is looked up.
                cacheAssets.assets.javaClass
            }
            return null
        }
    }
}
