/*
 * Drives one media item from the asset request to a playable period. prepare stores the caller's
 * callback and start position, reports metric events, and files an AssetRequestCallback with the
 * shared assetLoader, either joining a pending request for the same item or submitting a new one
 * to its download executor. When the asset reaches prepareAsset, an HLS or progressive source is
 * configured and prepared, and the delegate period is created from it. A progressive delegate is
 * prepared at once; an HLS delegate is prepared only on the first source refresh, in
 * onSourceEvent.
 */
package com.apple.android.music.playback

import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import com.apple.android.music.playback.model.PlayerMediaItem
import com.google.gson.Gson
import java.io.File
import java.io.IOException
import java.util.ArrayList

/**
 * Media period for a [PlayerMediaItem] whose stream is resolved through [assetLoader].
 *
 * Once the asset arrives in [prepareAsset], a progressive or HLS media source is created for it
 * and all period calls are forwarded to the period of that source ([delegate]).
 */
class PlaybackAssetMediaPeriod(
        private val mediaItem: PlayerMediaItem,
        private val dataSourceFactory: PlaybackDataSourceConfig,
        private val assetLoader: PlaybackAssetRequestManager,
        val listener: AssetPeriodListener,
        private val eventDispatcher: SourceInfoListener,
        private val allocator: TransferListener,
        private val sourceInfo: MediaPeriodId,
        private val timeSource: TimeSource,
        private val seekPositionMs: Long,
        private val eventListener: PlaybackMetrics,
        private val cacheKey: String?
) : MediaPeriod, MediaPeriodCallback, PeriodLifecycle {
    /**
     * The media source built in prepareAsset; it stays null until an asset with a url arrives.
     */
    private var mediaPeriod: MediaSource? = null
    /**
     * Every forwarding method checks this and returns a default (null, 0, false or a fixed
     * sentinel) while it is null.
     */
    private var delegate: MediaPeriod? = null
    private var callback: MediaPeriodCallback? = null
    /**
     * Set by notifyLoadingAllowed so that it schedules only once, and by prepare when preloading.
     * resetPendingRelease clears it, which lets scheduling happen again.
     */
    private var continueLoadingRequested = false
    /**
     * Set by release. Once set, metric events, scheduling in notifyLoadingAllowed and the deferred
     * HLS prepare are skipped.
     */
    private var released = false
    /**
     * prepare reads this, so enablePreload has to be called before prepare to have any effect.
     */
    private var preload = false
    var loadError: IOException? = null
    private var currentAsset: StreamInfo? = null
    /**
     * Becomes true only after a selectTracks call reaches the delegate, so the seek override is
     * retried until one does.
     */
    private var seekApplied = false
    /**
     * Guards against preparing the HLS delegate more than once when the source refreshes
     * repeatedly.
     */
    private var delegatePrepared = false
    /**
     * Kept from prepare because the delegate is prepared later, from prepareAsset or
     * onSourceEvent.
     */
    private var startPositionUs: Long = 0

    /**
     * Elapsed realtime in milliseconds at the moment prepare requests the asset.
     */
    private var assetRequestTime: Long = 0

    init {
        Assertions.checkNotNull(mediaItem)
        Assertions.checkNotNull(dataSourceFactory)
        Assertions.checkNotNull(assetLoader)
        Assertions.checkNotNull(listener)
        Assertions.checkNotNull(eventDispatcher)
        Assertions.checkNotNull(eventListener)
    }

    override fun getTrackGroups(): TrackGroupArray? {
        return delegate?.trackGroups
    }

    /**
     * Clearing the flag lets the next notifyLoadingAllowed call schedule a request again.
     */
    override fun resetPendingRelease() {
        if (continueLoadingRequested) {
            assetLoader.stateListener
            continueLoadingRequested = false
        }
    }

    /**
     * Delegate errors are raised first; loadError is set when the asset request fails or the
     * asset arrives without a url.
     */
    @Throws(IOException::class)
    override fun maybeThrowPrepareError() {
        if (delegate != null) {
            delegate!!.maybeThrowPrepareError()
        }
        if (loadError != null) {
            throw loadError!!
        }
    }

    override fun selectTracks(
            selections: Array<TrackSelection?>,
            mayRetainStreamFlags: BooleanArray,
            streams: Array<SampleStream?>,
            streamResetFlags: BooleanArray,
            positionUs: Long): Long {
        var positionUs = positionUs
        mediaItem.playbackStoreId
        mediaItem.title
        // On the first call with a non-zero seek, positionUs becomes seekPositionMs * 1000 if
        // enough of the item remains. Items under 20 minutes (1,200,000 ms) need more than 10 s
        // left, and longer items need more than 60 s. For example, with a duration of 180,000 ms a
        // seek to 60,000 gives 60,000,000 µs, while a seek to 175,000 leaves only 5,000 ms and
        // keeps the incoming position. An unknown duration of -1 or a negative seek skips the
        // override.
        if (!seekApplied && seekPositionMs != 0L) {
            val assetDuration = mediaItem.duration
            val seek = seekPositionMs
            if (assetDuration != -1L && seek >= 0) {
                val remaining = assetDuration - seek
                if (assetDuration < 1200000L) {
                    if (remaining > 10000L) {
                        positionUs = seek * 1000
                    }
                } else if (remaining > 60000L) {
                    positionUs = seek * 1000
                }
            }
        }
        // Before the asset arrives this returns 0 and leaves seekApplied false.
        if (delegate == null) return 0
        val advanced = delegate!!.selectTracks(selections, mayRetainStreamFlags, streams, streamResetFlags, positionUs)
        // Each stream the delegate reset is wrapped in a ClippedSampleStream with the current
        // asset and the stream's buffered position at that moment. Streams that are already
        // wrapped are left as they are, so nothing is wrapped twice.
        for (ijk in streams.indices) {
            val stream = streams[ijk]
            if (stream != null && streamResetFlags[ijk]) {
                if (stream !is ClippedSampleStream) {
                    streams[ijk] = ClippedSampleStream(
                            stream,
                            currentAsset,
                            stream.bufferedPositionUs
                    )
                }
            }
        }

        seekApplied = true
        return advanced
    }

    override fun discardBuffer(positionUs: Long, toKeyframe: Boolean) {
        if (delegate != null) {
            delegate!!.discardBuffer(positionUs, toKeyframe)
        }
    }

    override fun reevaluateBuffer(positionUs: Long) {
        if (delegate != null) {
            delegate!!.reevaluateBuffer(positionUs)
        }
    }

    override fun seekToUs(positionUs: Long): Long {
        var result: Long = 0
        if (delegate != null) {
            result = delegate!!.seekToUs(positionUs)
        }
        return result
    }

    override fun getBufferedPositionUs(): Long {
        return if (delegate != null) delegate!!.bufferedPositionUs else -9223372036854775807L
    }

    override fun getNextLoadPositionUs(): Long {
        return if (delegate != null) delegate!!.nextLoadPositionUs else 0
    }

    override fun isLoading(): Boolean {
        return delegate != null && delegate!!.isLoading
    }

    override fun release() {
        if (delegate != null) {
            released = true
        } else {
            released = true
        }
    }

    override fun enablePreload() {
        preload = true
    }

    override fun continueLoading(positionUs: Long): Boolean {
        if (delegate != null) {
            return delegate!!.continueLoading(positionUs)
        }
        return false
    }

    override fun getLoadingPositionUs(): Long {
        return if (delegate != null) delegate!!.loadingPositionUs else 0
    }

    override fun seekToUsWithParams(
            positionUs: Long,
            params: SeekParameters): Long {
        return if (delegate != null) delegate!!.seekToUsWithParams(positionUs, params) else 0
    }

    /**
     * False before the delegate exists; true only when the delegate is a
     * DownloadedAssetMediaPeriod.
     */
    override fun isPlaybackAsset(): Boolean {
        return delegate is DownloadedAssetMediaPeriod
    }

    override fun toString(): String {
        return "PlaybackAssetMediaPeriod{" +
                "id = " +
                mediaItem.playbackStoreId +
                ", title = " +
                mediaItem.title +
                "}"
    }


    override fun prepare(callback: MediaPeriodCallback, positionUs: Long) {
        mediaItem.playbackStoreId
        mediaItem.title
        this.callback = callback
        startPositionUs = positionUs
        // Becomes -1 when sourceInfo.value is not a Long; see getSourceLong.
        val id = getSourceLong(sourceInfo)
        if (!released)
            eventListener.onMediaItemSet(id, mediaItem, cacheKey, 0)
        if (!released)
            eventListener.onAssetRequested(id)
        assetRequestTime = SystemClock.elapsedRealtime()
        val requestCallback = AssetRequestCallback(this, this)
        val preloadRequest = preload
        // The looper is passed to createRequestHandler, so this has to run on a looper thread;
        // otherwise it throws before anything is requested.
        val looper = Looper.myLooper()
                ?: throw IllegalArgumentException("requestAsset must be called from a thread with an associated looper")
        // Holding assetLoader's lock makes the lookup and the insert into both maps one step.
        // Without it, two periods for the same item could each submit a request.
        synchronized(assetLoader) {
            // Requests for the same item share one pending request and collect their callbacks
            val requestKey = "${mediaItem.sourceType}_${mediaItem.playbackStoreId}"
            // The key joins source type and store id, e.g. source type 1 and id "123" give
            // "1_123". A joining period only adds its callback to the existing list.
            if (assetLoader.requestsByKey.containsKey(requestKey)) {
                (assetLoader.pendingCallbacksByKey[requestKey] as MutableList<AssetRequestCallback>).add(requestCallback)
            } else {
                val request = assetLoader.createRequestHandler(mediaItem, looper, assetLoader, preloadRequest)
                // A null handler means the endpoint type is not supported. The failure is reported
                // through the callback right away and nothing is added to either map.
                if (request == null) {
                    requestCallback.onAssetFailed(mediaItem, IOException("Unsupported asset endpoint type"))
                } else {
                    if (preloadRequest) {
                        assetLoader.stateListener
                    }
                    val future = assetLoader.downloadExecutor.submit(request)
                    val requestCallbacks = ArrayList<AssetRequestCallback>(2)
                    requestCallbacks.add(requestCallback)
                    // The future and the callback list are stored under the same key, so later
                    // periods for this item find both.
                    assetLoader.requestsByKey[requestKey] = future
                    assetLoader.pendingCallbacksByKey[requestKey] = requestCallbacks
                    assetLoader.requestsByKey.size
                }
            }
        }
        // With preload on, the flag blocks notifyLoadingAllowed from scheduling until
        // resetPendingRelease clears it.
        if (preload) {
            continueLoadingRequested = true
        }
    }

    fun prepareAsset(asset: StreamInfo) {
        currentAsset = asset
        val uriString = asset.url

        // Without a url, no source is built. loadError is kept so that maybeThrowPrepareError
        // throws it later, and the listener is told now.
        if (uriString == null) {
            val error = IOException(NullPointerException("Asset download url is null"))
            loadError = error
            listener.onError(error)
            return
        }

        val uri = Uri.parse(uriString)
        val isLocal = uri != null && MediaUriUtils.isLocalUri(uri)
        val assetType = asset.assetType
        var isHls = false
        // The asset counts as HLS when assetType is 7 or 8 or its flavor is exactly "HLS";
        // anything else goes to the progressive path.
        if (assetType == 7 || assetType == 8 || "HLS" == asset.flavor) {
            isHls = true
        }

        var mediaSourceFactory: MediaSourceFactory
        if (isHls) {
            // asset.storeId supplies the adamId and asset.id supplies the playbackStoreId, both
            // for the cache entry and for the data source factory.
            val assetId = asset.storeId.toString()
            val storeId = asset.id.toString()
            var resolvedStoreId = storeId
            // Except for assetType 2, the entry is written as JSON to asset.nfo in the asset's
            // cache directory, which is created if needed. The write happens under the cache's
            // lock, and it is skipped when there is no cache holder or no directory.
            if (asset.assetType != 2) {
                val cacheEntry = MediaHlsAssetData(
                        resolvedStoreId,
                        assetId,
                        asset.endpointType,
                        uriString,
                        asset.keyServerProtocolType,
                        asset.keyServerUrl,
                        asset.keyCertUrl
                )
                cacheEntry.toString()
                val assetStoreId = asset.id
                PlaybackCacheHolder.instance?.hlsAssetCache?.let { hlsAssetCache ->
                    synchronized(hlsAssetCache) {
                        hlsAssetCache.getAssetDirectory(assetStoreId)?.let { File(it.apply { mkdirs() }, "asset.nfo").writeText(Gson().toJson(cacheEntry)) }
                    }
                }
            }
            mediaSourceFactory = HlsMediaSourceFactory(
                    PlaybackDataSourceFactory(
                            dataSourceFactory.playerContext.userAgent,
                            dataSourceFactory.playerContext,
                            dataSourceFactory.transferListener,
                            resolvedStoreId,
                            resolvedStoreId,
                            assetId,
                            Uri.parse(asset.keyServerUrl),
                            Uri.parse(asset.keyCertUrl),
                            asset.keyServerProtocolType,
                            asset.deviceInfo,
                            if (isLocal) uriString else null,
                            true
                    )
            )
            (mediaSourceFactory as HlsMediaSourceFactory).setChunklessPreparation(ChunklessPreparationConfig(true))
            val loadErrorPolicy = HlsLoadErrorPolicy()
            // The factory may only be configured before createMediaSource, so finding
            // isCreateCalled set aborts with IllegalStateException.
            if ((mediaSourceFactory as HlsMediaSourceFactory).isCreateCalled) {
                throw IllegalStateException()
            }
            (mediaSourceFactory as HlsMediaSourceFactory).loadErrorPolicy = loadErrorPolicy
        } else {

            if (mediaItem.isPlaybackAsset && !isLocal) {
                PlaybackSessionController.findAssetFlavor(asset)
            }

            val extractorsFactory = PlaybackExtractorsFactory().withDefaultFlags()
            mediaSourceFactory =
                    ProgressiveMediaSourceFactory(
                            dataSourceFactory,
                            extractorsFactory
                    )
            // Read once; nothing between here and the setters below calls createMediaSource, so
            // the single value covers all three checks.
            val createCalled = (mediaSourceFactory as ProgressiveMediaSourceFactory).isCreateCalled
            if (createCalled) {
                throw IllegalStateException()
            }
            (mediaSourceFactory as ProgressiveMediaSourceFactory).customCacheKey = null
            val loadErrorPolicy = ProgressiveLoadErrorPolicy()
            if (createCalled) {
                throw IllegalStateException()
            }
            (mediaSourceFactory as ProgressiveMediaSourceFactory).loadErrorPolicy = loadErrorPolicy
            if (createCalled) {
                throw IllegalStateException()
            }
            (mediaSourceFactory as ProgressiveMediaSourceFactory).maxBufferSize = 1048576
        }

        mediaPeriod = mediaSourceFactory.createMediaSource(uri)

        // Captures isHls so that onSourceEvent knows whether it has to prepare the delegate.
        val sourceInfoListener = SourceInfoListener { playableMediaSource, timeline ->
            onSourceEvent(isHls, playableMediaSource, timeline)
        }
        // The source is prepared before createPeriod is asked for the delegate.
        mediaPeriod!!.prepareSource(sourceInfoListener, allocator)


        delegate = mediaPeriod!!.createPeriod(
                sourceInfo,
                timeSource,
                seekPositionMs
        )

        listener.onMediaSourceCreated(mediaPeriod!!, sourceInfoListener)

        // A progressive delegate is prepared here only if prepare has already set the callback;
        // HLS waits for onSourceEvent.
        if (!isHls && callback != null) {
            delegate?.prepare(this, startPositionUs)
        }
    }

    /**
     * Schedules at most once until the flag is cleared. An IOException from scheduleRequest is
     * printed, and the flag is still set.
     */
    override fun notifyLoadingAllowed(allowed: Boolean) {
        if (!released && callback != null && !continueLoadingRequested) {
            try {
                assetLoader.scheduleRequest(allowed)
            } catch (e: IOException) {
                e.printStackTrace()
            }
            continueLoadingRequested = true
        }
    }

    override fun onContinueLoadingRequested(
            source: SequenceableLoader) {
        if (callback != null)
            callback!!.onContinueLoadingRequested(this)
    }

    /**
     * Reports completion to the metrics, then passes this wrapper, not the delegate, to both the
     * callback and the listener.
     */
    override fun onPrepared(source: MediaPeriod) {
        mediaItem.playbackStoreId
        mediaItem.title
        val id = getSourceLong(sourceInfo)
        if (!released)
            eventListener.onPrepareCompleted(id)
        if (callback != null)
            callback!!.onPrepared(this)
        if (listener != null)
            listener.onPrepared(this)
    }

    /**
     * For HLS the delegate is prepared once, on the first source info refresh after prepare has
     * run, as long as the period is not released.
     */
    fun onSourceEvent(isHls: Boolean, source: MediaSource, timeline: Timeline) {
        if (!released) {
            eventDispatcher.onSourceInfoRefreshed(source, timeline)

            if (isHls) {
                if (callback != null && delegate != null && !delegatePrepared) {
                    delegatePrepared = true
                    delegate?.prepare(
                            this@PlaybackAssetMediaPeriod,
                            startPositionUs
                    )
                }
            }
        }
    }

    companion object {

        /**
         * Any failed cast, including a null value, yields -1 instead of throwing.
         */
        fun getSourceLong(sourceInfo: MediaPeriodId): Long {
            var id: Long = -1
            try {
                id = sourceInfo.value as Long
            } catch (s: java.lang.Exception) {
                s.toString()
            }

            return id
        }
    }

    /** When the queue item manager issued this period (elapsed real time, ms). */
    @JvmField var lastBufferedUs: Long = 0
}
