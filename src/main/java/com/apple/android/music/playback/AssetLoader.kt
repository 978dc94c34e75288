/*
 * Resolves the StreamInfo that playback of one media item will use. createStream tries sources in
 * a fixed order and stops at the first hit: a type-7 item's own URL, an existing download, an HLS
 * stream, the playback cache, the fast-playback cache, a cached HLS URL with a configured key,
 * stream info built locally by buildAssetInfo, and finally a request through the AssetRequester. A
 * result from the caches onward must carry a non-empty URL, or the call throws
 * RequestCanceledException. An offline cache miss raises PlaybackNetworkException, a cancelled
 * request raises OperationCanceledException, and other request failures surface as IOException.
 */
package com.apple.android.music.playback

import android.os.Looper
import android.os.OperationCanceledException
import android.util.Base64
import com.apple.android.music.playback.configuration.PlaybackStoreConfigurationImpl
import com.apple.android.music.playback.model.PlayerMediaItem
import com.apple.android.music.playback.player.MediaPlayerContext
import com.apple.android.music.playback.preferences.MediaPlaybackPreferences
import java.io.IOException
import java.util.Arrays

/**
 * Every constructor argument goes unchanged to PlaybackLoadHandler, whose mediaItem, playerContext
 * and eventSink the methods below read.
 */
class AssetLoader(
    looper: Looper,
    mediaItem: PlayerMediaItem?,
    playerContext: MediaPlayerContext?,
    urlSelector: DataSaverQualitySelector,
    playbackAssetRequester: PlaybackAssetRequestManager,
    statusListener: PlaybackAssetRequestManager,
    errorListener: ErrorListener?,
    stateReportingCallback: StateController?,
    sessionsAllowed: Boolean
) : PlaybackLoadHandler(
    looper,
    mediaItem,
    playerContext,
    urlSelector,
    playbackAssetRequester,
    statusListener,
    errorListener,
    stateReportingCallback,
    sessionsAllowed
) {
    /**
     * Builds stream info from the item's own asset URL plus the store configuration's device info
     * and client GUID, with no network request. The cast requires playbackStoreConfiguration to be
     * a PlaybackStoreConfigurationImpl; createStream calls this only inside its try block, where a
     * ClassCastException comes out as IOException.
     */
    fun buildAssetInfo(
        mediaItem: PlayerMediaItem,
        catalogId: Long
    ): StreamInfo {
        // The catalog id fills both id fields, and the flavor is left empty.
        val streamInfo = StreamInfo(
            catalogId,
            catalogId,
            "",
            3,
            7,
            8
        )
        streamInfo.url = mediaItem.getAssetUrl()
        val configurationImpl: PlaybackStoreConfigurationImpl =
            playerContext.playbackStoreConfiguration as PlaybackStoreConfigurationImpl
        streamInfo.deviceInfo = configurationImpl.getStoreConfig().deviceInfo
        streamInfo.clientGuid = configurationImpl.getStoreConfig().clientGuid

        return streamInfo
    }

    /**
     * Returns the first usable stream for mediaItem, working from local sources toward the
     * network, so a download or cache hit avoids a request. It never returns null: every path
     * either returns a StreamInfo or throws.
     */
    override fun createStream(): StreamInfo? {
        if (playerContext.getPlaybackMode() != 0) {
            playerContext.getPlaybackMode()
        }
        val mediaItem = this.mediaItem
        // Items of type 7 that already carry a URL are played directly
        if (mediaItem.type == 7) {
            val localUrl = mediaItem.getAssetUrl()
            // A null or empty URL falls through to the normal lookup, as do type-7 items without
            // one.
            if (localUrl != null && localUrl.isNotEmpty()) {
                val localStream = StreamInfo(0L, 0L, "sdmv", 3, 1, 1)
                localStream.url = localUrl
                return localStream
            }
        }
        val catalogId = getCatalogId(mediaItem)
        var earlyStopToken = false
        // A non-null result means a download exists. It is returned before network state or
        // flavors are checked, after the same explicit check and session update that every cache
        // hit gets.
        val existingDownloadInfo = buildLocalStream(
            mediaItem,
            3,
            3
        )
        val useLocal = existingDownloadInfo != null
        val title = mediaItem.title
        if (useLocal) {
            java.lang.String.format(
                "requestAsset() Using asset info from download: id = %d, title = %s, shouldWaitForLease = %s",
                java.lang.Long.valueOf(catalogId),
                mediaItem.title,
                java.lang.Boolean.valueOf(false)
            )
            onExplicitCheck(catalogId)
            updateSessionState()
            return existingDownloadInfo
        }
        // Only type-1 items with HLS playback enabled take the HLS path. That path fixes the
        // flavor list to "HLS" and skips the progressive cache lookups and the fast-cache loop.
        val shouldWaitForLease = playerContext.isHlsPlaybackEnabled() && mediaItem.type == 1
        val flavors =
            if (shouldWaitForLease) arrayOf("HLS") else selectUrls()
        // A null or empty flavor list from selectUrls fails as an IOException wrapping an
        // IllegalStateException.
        if (flavors == null || flavors.isEmpty()) {
            throw IOException(
                IllegalStateException("No asset flavors specified")
            )
        }
        val title2 = mediaItem.title
        Arrays.toString(flavors)
        var streamInfo: StreamInfo? = if (shouldWaitForLease) {
            buildHlsStream(
                3,
                catalogId
            )
        } else {
            null
        }
        if (streamInfo == null) {
            if (!shouldWaitForLease && playerContext.hasInternetAccess()) {
                // Data saver, or a ban on high-quality streaming, picks the first flavor;
                // otherwise the last one is used. With three flavors, that is index 0 versus index
                // 2.
                val flavor = if (isDataSaverActive) {
                    flavors[0]
                } else if (!playerContext.isHighQualityStreamingAllowed()) {
                    flavors[0]
                } else {
                    flavors[flavors.size - 1]
                }
                streamInfo = PlaybackCacheHolder.findItem(
                    catalogId,
                    3,
                    flavor
                )
            }
            // When offline, the cache is searched under the fixed flavor "SLW" instead of the
            // list, on the HLS path as well.
            if (!playerContext.hasInternetAccess()) {
                streamInfo = PlaybackCacheHolder.findItem(
                    catalogId,
                    3,
                    "SLW"
                )
            }
        }
        var canceled = false
        // A cache hit skips every request below and only needs a non-empty URL at the final check.
        if (streamInfo != null) {
            val flavor = streamInfo.flavor
            onExplicitCheck(catalogId)
            updateSessionState()
        } else {
            // Nothing is cached and there is no network, so no request is attempted.
            if (!playerContext.hasInternetAccess()) {
                throw PlaybackNetworkException("Network is unreachable with current settings")
            }
            val mediaPlaybackPreferences =
                MediaPlaybackPreferences.with(
                    playerContext.getContext()
                )
            if (mediaPlaybackPreferences.sharedPreferences.getBoolean("key_debug_is_debug_build", false)) {
                val audioFlavorMode = FlavorModes.valuesOf(3)[
                    mediaPlaybackPreferences.sharedPreferences.getInt("key_audio_flavor_mode_selection", 0)
                ]
                val isCellularDataSaverEnabled =
                    mediaPlaybackPreferences.isCellularDataSaverEnabled
                isDataSaverActive
                isDataSaverActive
            }
            Arrays.toString(flavors)
            val key = mediaItem.playbackStoreId
            var cacheItem: FastPlaybackData? = null
            var flavor2: String? = null
            // Flavors are tried in list order, and the first with both a non-empty asset URL and a
            // non-empty miniSinf wins. With no winner, cacheItem still holds the last item
            // fetched, which is why the check below also requires flavor2.
            if (!shouldWaitForLease) {
                for (flav in flavors) {
                    val fetchedItem = PlaybackFastCache.getFastPlaybackData(key, flav)
                    cacheItem = fetchedItem
                    if (fetchedItem.assetUrl.isNotEmpty() && fetchedItem.miniSinf.isNotEmpty()) {
                        flavor2 = flav
                        break
                    }
                }
            }

            // Looked up by the catalog id as a decimal string; only the HLS branch below uses it.
            val hlsCacheItem =
                PlaybackFastCache.getAssetUrl(
                    java.lang.Long.toString(catalogId),
                    "HLS"
                )
            val currentConfig = CachedConfigHolder.cachedConfig
            val hlsItem = CachedConfigHolder.resolveConfig(playerContext.getContext())
            if (cacheItem != null && cacheItem.assetUrl.isNotEmpty() && cacheItem.miniSinf.isNotEmpty() && flavor2 != null) {
                val cachedStream =
                    StreamInfo(
                        catalogId,
                        catalogId,
                        flavor2,
                        3,
                        3,
                        5
                    )
                // Uses the same (catalogId, 3, flavor) triple as the findItem lookups above, so it
                // addresses the entry those lookups would find.
                val cacheKey = CacheStore.cacheKey(
                    catalogId,
                    3,
                    flavor2
                )
                PlaybackCacheHolder.instance?.cacheStore?.removeEntry(cacheKey)
                PlaybackCacheHolder.instance?.cacheStore?.touchEntry(cacheKey)
                val cacheStore = PlaybackCacheHolder.instance?.cacheStore
                if (cacheStore != null) {
                    synchronized(cacheStore) {
                        cacheStore.entries
                    }
                }
                cachedStream.url = cacheItem.assetUrl
                // Decoded with default Base64 flags. This branch is outside the try block, so a
                // malformed value escapes as IllegalArgumentException rather than IOException.
                val miniSinf = Base64.decode(cacheItem.miniSinf, 0)
                if (miniSinf == null) {
                    cachedStream.miniSinf = StreamInfo.EMPTY_MINI_SINF
                }

                cachedStream.miniSinf = miniSinf
                streamInfo = cachedStream
            } else if (shouldWaitForLease && hlsCacheItem.isNotEmpty() && hlsItem.isKeyConfigured()) {
                val hlsStream = StreamInfo(
                    catalogId,
                    catalogId,
                    "HLS",
                    3,
                    7,
                    7
                )
                hlsStream.url = hlsCacheItem
                hlsStream.keyUri = hlsItem.prefetchKeyUri
                hlsStream.clientGuid = hlsItem.clientGuid
                hlsStream.deviceInfo = hlsItem.deviceInfo
                streamInfo = hlsStream
            } else {
                try {
                    if (playerContext.playbackStoreConfiguration != null) {
                        val storeConfig =
                            (playerContext
                                .playbackStoreConfiguration as PlaybackStoreConfigurationImpl).getStoreConfig()
                        // Device info and client GUID must both be non-empty before local asset
                        // info may be built.
                        if (storeConfig.deviceInfo.length > 0 && storeConfig.clientGuid.length > 0) {
                            earlyStopToken = true
                        }
                    }

                    val hasAssetUrl =
                        mediaItem.getAssetUrl() != null && mediaItem.getAssetUrl().isNotEmpty()
                    val isStreamType =
                        mediaItem.type == 2 || mediaItem.type == 3
                    val isFileUrl = hasAssetUrl && mediaItem.getAssetUrl().startsWith("file:")
                    // A local build also needs a URL on the item, a type other than 2 or 3, and a
                    // URL not starting with "file:". For example, a type-1 item with an http URL
                    // and full config is built locally, while the same item with a file: URL is
                    // requested.
                    if (earlyStopToken && hasAssetUrl && !isStreamType && !isFileUrl) {
                        ((eventSink as AssetRequester).playerContext
                            .playbackStoreConfiguration as PlaybackStoreConfigurationImpl).localAssetInfoUsed = true
                        streamInfo = buildAssetInfo(mediaItem, catalogId)
                    } else {
                        // Otherwise the asset is requested by catalog id and subscription store
                        // id.
                        streamInfo = (eventSink as AssetRequester).requestAsset(
                            catalogId,
                            mediaItem.getSubscriptionStoreId()
                        )
                    }
                } catch (e: OperationCanceledException) {
                    // Cancellation is only recorded here and is rethrown after the branches
                    // finish.
                    e.toString()
                    canceled = true
                } catch (e: Exception) {
                    e.toString()
                    // run() reports only an IOException as a failure, so another error is wrapped.
                    throw e as? IOException ?: IOException(e)
                }
            }
        }

        if (canceled) {
            throw OperationCanceledException()
        }
        // A stream without a URL, or no stream at all, ends in RequestCanceledException.
        if (streamInfo != null) {
            val url = streamInfo.url
            if (url != null && url.isNotEmpty()) {
                streamInfo.toString()
                return streamInfo
            }
        }
        val error = RequestCanceledException(mediaItem)
        error.toString()
        throw error
    }
}
