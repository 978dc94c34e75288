/*
 * Bridges playback code to the shared caches held by a PlaybackCacheHolder. It works out a cached
 * HLS file's audio quality from the asset manifest, evicts or clears tracked files, and passes
 * store and remove calls on to the holder's cache control. Reads and writes on the HLS asset cache
 * and on the cache store are synchronized on those objects, so other code that touches them must
 * lock the same instances. Results are reported by posting a message to the playback controller's
 * event handler, so the update listener has to be a PlaybackController.
 */
package com.apple.android.music.playback

import android.net.Uri
import com.apple.android.music.playback.model.AudioQuality
import java.io.File

class CacheListener internal constructor(private val cacheHolder: PlaybackCacheHolder,
                                         val updateListener: PlaybackUpdateListener) {

    /**
     * Returns NONE for a non-HLS asset, for an asset with no manifest, or when no manifest entry's
     * playlist file name matches assetFile. Otherwise the matching entry's format picks the
     * quality. For example, a 96000 Hz format gives HIGH_RES_LOSSLESS, 44100 Hz gives LOSSLESS,
     * and a 32000 Hz format at 256000 bps gives HIGH_QUALITY.
     */
    fun resolveAudioQuality(mediaAssetInfo: AssetInfo, assetFile: File): AudioQuality {
        if (mediaAssetInfo.flavor == "HLS") {
            val player = cacheHolder.hlsAssetCache
            val assetId = mediaAssetInfo.id

            // The manifest and playlist reads run under the HLS cache's monitor, so they do not
            // interleave with other code that locks the same cache.
            synchronized(player) {
                val assetManifest: Map<Uri, HlsFormat>? = player.readAssetManifest(assetId)
                if (assetManifest != null) {
                    for ((key, format) in assetManifest) {
                        val hlsUrlInfo: HlsPlaylistData? = HlsAssetCache.readPlaylist(key)
                        if (hlsUrlInfo == null || assetFile.name != hlsUrlInfo.fileName) continue
                        // Order matters: codec is tested before sample rate, and sample rate
                        // before bitrate. A 96000 Hz format with one of these three codec strings
                        // therefore still gets the first quality, and exactly 48000 Hz falls
                        // through to LOSSLESS.
                        return if (format.codecs == "eac3-joc" || format.codecs == "audio/eac3" || format.codecs == "ec-3") {
                            AudioQuality.DOLBY_ATMOS
                        } else if (format.sampleRate > 48000) {
                            AudioQuality.HIGH_RES_LOSSLESS
                        } else if (format.sampleRate >= 44100) {
                            AudioQuality.LOSSLESS
                        } else if (format.bitrate >= 256000) {
                            AudioQuality.HIGH_QUALITY
                        } else {
                            AudioQuality.HIGH_EFFICIENCY
                        }
                    }
                    return AudioQuality.NONE
                }
                return AudioQuality.NONE
            }
        }

        return AudioQuality.NONE
    }


    /**
     * Evicts the file from the HLS asset cache first. When itemId is given, it also removes the
     * item's tracked file under the store's lock, deletes that file from disk, and then removes
     * the store entry after the lock is released.
     */
    fun evictFile(itemId: String?, oldFile: File) {
        cacheHolder.hlsAssetCache.evictAsset(oldFile)
        if (itemId != null) {
            val tracker = cacheHolder.cacheStore
            synchronized(tracker) {
                val file = tracker.filesByKey.remove(itemId)
                if (file != null && !file.delete()) {
                    file.toString()
                }
            }
            cacheHolder.cacheStore.removeEntry(itemId)
        }
    }

    /**
     * Empties both tracked collections under the store's lock, without the file deletion that
     * evictFile performs.
     */
    fun clearAll() {
        val tracker = cacheHolder.cacheStore
        synchronized(tracker) {
            tracker.filesByKey.clear()
            tracker.entries.clear()
        }
    }

    /**
     * Posts message code 30 with arg1 set to 1 when immediate and 0 otherwise. The cast throws
     * ClassCastException if updateListener is any other type.
     */
    fun postAssetInfo(mediaAssetInfo: AssetInfo, audioQuality: AudioQuality, cached: Boolean, immediate: Boolean) {
        val controller = updateListener as PlaybackController
        val cacheInfo = MediaAssetCacheInfo(mediaAssetInfo, audioQuality, cached)
        controller.eventHandler.obtainMessage(30, if (immediate) 1 else 0, 0, cacheInfo).sendToTarget()
    }

    fun storeFile(value: File, key: String) {
        cacheHolder.cacheControl.put(value, key)
    }

    fun removeEntry(key: String) {
        cacheHolder.cacheControl.remove(key)
    }
}
