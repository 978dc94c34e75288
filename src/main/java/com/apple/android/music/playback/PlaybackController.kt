/*
 * Drives a media player backend from a playback queue, and turns player, queue, renderer and lease
 * callbacks into numbered messages on one Handler whose handleMessage hands them to the registered
 * listeners. The constructor wires the renderers, track selection, player and queue manager
 * together. playNextItem installs a fresh QueueItemManager as the player's media source whenever
 * the current queue item has to be loaded. Errors are sorted into MediaPlayerException types,
 * deduplicated against the previous one, and may skip ahead or stop playback. Cache events are
 * held back until listeners are declared ready.
 */
package com.apple.android.music.playback

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.util.Pair
import android.view.Surface
import android.webkit.URLUtil
import com.apple.android.music.playback.configuration.PlaybackStoreConfigurationImpl
import com.apple.android.music.playback.model.ErrorConditionException
import com.apple.android.music.playback.model.MediaPlayerException
import com.apple.android.music.playback.model.PlaybackLeaseException
import com.apple.android.music.playback.model.PlayerMediaItem
import com.apple.android.music.playback.model.PlayerQueueItem
import com.apple.android.music.playback.player.AudioConstants
import com.apple.android.music.playback.player.AudioVariantThreshold
import com.apple.android.music.playback.player.MediaPlayerContext
import com.apple.android.music.playback.preferences.MediaPlaybackPreferences
import com.apple.android.music.playback.queue.AnalyticsContext
import com.apple.android.music.playback.queue.PlaybackModeContainer
import com.apple.android.music.playback.queue.PlaybackQueueItemProvider
import com.apple.android.music.playback.queue.PlaybackQueueListener
import com.apple.android.music.playback.queue.PlaybackQueueItemsAdded
import com.apple.android.music.playback.queue.PlaybackQueueManager
import com.apple.android.music.playback.queue.PlaybackQueueManagerImpl
import com.apple.android.music.playback.queue.PlaybackQueueUpdate
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Collections
import java.util.LinkedHashSet
import java.util.Locale
import java.util.Objects
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Listeners are called only from handleMessage, so they run on eventHandler's looper. Callbacks
 * from the player, the queue and the outputs post numbered messages rather than calling listeners
 * directly.
 */
class PlaybackController(
    playerContext: MediaPlayerContext,
    handler: Handler
) : PlaybackEngine, PlayerEvents, PlaybackQueueListener, RendererListener, VideoEventListener, QueueRepeatControl,
    TextOutputListener, Handler.Callback, ErrorListener, ImageOutputListener, PlaybackUpdateListener, QueueDatabaseProvider {

    /**
     * Passed to setPlayWhenReady after playNextItem rebuilds the source, and used by
     * onQueueChanged for insertion types 7 and 8. It is set true when a stale source is hit while
     * playing, and false when message 19 restarts from the start index.
     */
    @JvmField var resumeOnPrepare = false
    /**
     * Set by setCallbackHandler. clearDelayedHandler removes any pending message 17 from it before
     * dropping it.
     */
    @JvmField var delayedHandler: Handler? = null
    /**
     * The last exception seen by onPlayerException, used to suppress repeated reports. It is
     * cleared in onPrepareForChange, and in updatePlaybackState when playback reaches state 3 with
     * playWhenReady.
     */
    @JvmField var lastError: Exception? = null
    /**
     * Set by message 29, which init() posts. Until then, cache events from message 30 wait in
     * pendingEvents.
     */
    @JvmField var listenersReady = false
    /**
     * Set when message 31 arrives with no error. Queue-origin cache events wait in
     * pendingEventsAfterReady until this and listenersReady are both true.
     */
    @JvmField var queueLoaded = false
    @JvmField var queueIndexHint = 0
    @JvmField var currentFormat: TrackFormat? = null
    @JvmField val playerContext: MediaPlayerContext
    @JvmField val listeners: CopyOnWriteArraySet<PlaybackEventListener>
    @JvmField val queueListeners: CopyOnWriteArraySet<PlaybackDataListener>
    @JvmField val assetRequester: AssetRequester
    @JvmField val eventHandler: Handler
    @JvmField val metrics: PlaybackMetrics
    @JvmField val queueWindowA: SizedBuffer
    @JvmField val queueWindowB: SizedBuffer
    @JvmField val renderers: Array<BaseRenderer>
    @JvmField val clock: PlaybackClock
    @JvmField val mediaItemRegistry: TrackSelectionHolder
    @JvmField val innerPlayer: MediaPlayerBackend
    /**
     * This and playbackState mirror the inner player and are changed only in updatePlaybackState
     * after its comparisons. Both are seeded from the player in init so that the first comparison
     * uses real values.
     */
    @Volatile @JvmField var playWhenReady: Boolean
    @Volatile @JvmField var playbackState: Int
    /**
     * A position in ms to apply once the next source is prepared, or -1 for none. seekToPosition
     * sets it only while the queue is empty, and playNextItem consumes it. stop, moveToItem,
     * onSeekProcessed and playNextItem reset it to -1.
     */
    @JvmField var pendingSeekPosition = -1L
    /**
     * This and lastSeekTo are posted as the pair in message 14 when a seek starts. onSeekProcessed
     * posts them again as message 15 and then resets both to -1.
     */
    @JvmField var lastSeekFrom = -1L
    @JvmField var lastSeekTo = -1L
    /**
     * The position saved by stop when playback could play. playNextItem seeks to it once and then
     * resets it to -1, so it only applies to the next load.
     */
    @JvmField var resumePosition = -1L
    @JvmField var videoSurface: Surface? = null
    /**
     * Together with videoHeight, this holds the last size posted as message 13. updateVideoSize
     * posts again only when the width or the height differs.
     */
    @JvmField var videoWidth: Int = 0
    @JvmField var videoHeight: Int = 0
    @JvmField val activeSessions: MutableSet<Any> = Collections.synchronizedSet(LinkedHashSet<Any>())
    /**
     * The player window index of the current item, or -1 when the timeline is empty.
     * onTimelineChanged compares against it to detect item changes.
     */
    @Volatile @JvmField var currentItemIndex = -1
    /**
     * The timeline's window count. It is reset to 0 when playNextItem builds a new source or the
     * player enters state 1. While it is 0, getCurrentPositionMs reports -1 and seekToPosition
     * stores the position as pending.
     */
    @Volatile @JvmField var queueSize = 0
    @Volatile @JvmField var currentItemId = -1L
    @Volatile @JvmField var currentItem: PlayerQueueItem? = null
    /**
     * Set when the player first reaches state 3 for a source, and cleared on each rebuild and on
     * state 1. canPlay needs this true and isStalled false.
     */
    @Volatile @JvmField var hasStarted = false
    /**
     * While true, position and duration both read as -1 and canPlay is false. The shown code only
     * resets it to false.
     */
    @Volatile @JvmField var isStalled = false
    /**
     * ORed with resumeOnPrepare into the flag given to the next QueueItemManager, then cleared by
     * playNextItem.
     */
    @JvmField var restartPending = false
    /**
     * The position attached to message 10 when an item stops or ends, or -1 when none is known. On
     * an automatic transition it is replaced by the old item's full duration.
     */
    @JvmField var lastKnownPosition = -1L
    /**
     * Cache events that arrive before listenersReady. Message 29 flushes them to onPendingEvents.
     */
    @JvmField val pendingEvents = ListenerEvent()
    /**
     * Queue-origin cache events, held until listenersReady and queueLoaded are both true. A
     * message 31 carrying an error discards them.
     */
    @JvmField val pendingEventsAfterReady = ListenerEvent()
    @JvmField val assetRequestManager: PlaybackAssetRequestManager
    @JvmField val downloadManager: MediaAssetDownloadManager
    @JvmField val dataSourceConfig: PlaybackDataSourceConfig
    @JvmField val playbackQueue: PlaybackQueueManagerImpl
    /**
     * Rebuilt by each playNextItem and null before the first one. onItemSourceResolved,
     * onTimelineChanged and the stale-source error path dereference it with !!, so they need a
     * source to have been built first.
     */
    @JvmField var queueItemManager: QueueItemManager? = null
    /**
     * Per-item source details (id, url, source name, size) keyed by media id and filled by
     * onItemSourceResolved. They become the metadata of reported errors. It is cleared by stop and
     * by each playNextItem.
     */
    @JvmField val itemBundles: HashMap<Long, Bundle>
    @JvmField val queueBinder: PlaybackQueueBinder

    /**
     * The order matters: eventHandler must exist before the metrics, renderers and player that
     * post to it. The renderers must exist before the TrackSelectionHolder and the player that
     * take them. The queue manager needs the player's playback looper.
     */
    init {
        ConnectivityBandwidthReceiver.sharedInstance(playerContext.getContext())
        this.playerContext = playerContext
        playerContext.registerComponent(this)
        listeners = CopyOnWriteArraySet()
        queueListeners = CopyOnWriteArraySet()
        val imageOutput = ImageOutputDispatcher()
        val textOutput = TextOutputDispatcher()
        textOutput.addOutputListener(this)
        assetRequester = AssetRequester(playerContext, this)
        imageOutput.addOutputListener(this)
        // eventHandler runs on the caller's looper with this controller as its callback, so every
        // numbered message ends in handleMessage there.
        eventHandler = Handler(handler.looper, this)
        metrics = PlaybackMetrics(HandlerHolder(this.eventHandler), this.eventHandler)
        queueWindowA = SizedBuffer(5)
        queueWindowB = SizedBuffer(4)
        renderers = createRenderers(playerContext.getContext(), this.eventHandler, this, this, imageOutput, textOutput)
        checkRenderers(renderers)
        checkRendererTypes(renderers)
        clock = PlaybackClockFactory.create()
        mediaItemRegistry = TrackSelectionHolder(playerContext, clock, renderers)
        // The stored-preference variant is used when the playback preferences ask for it, and the
        // default one otherwise. The chosen object also feeds the player, the quality selector
        // and, through asMeter, the data source config.
        val streamingPref = if (MediaPlaybackPreferences.with(playerContext.getContext()).useStoredQualityPreferences()) {
            StoredQualityPreferences.create(playerContext.getContext())
        } else {
            DefaultQualityPreferences.instance.create(playerContext.getContext())
        }
        // createPlayer rejects an empty renderer array with IllegalArgumentException.
        val player = createPlayer(renderers, this.eventHandler.looper, mediaItemRegistry, PlaybackLoadControl(this, playerContext), clock, streamingPref)
        val playerBase: PlayerBase = player
        innerPlayer = player

        playWhenReady = innerPlayer.getPlayWhenReady()
        playbackState = innerPlayer.getPlaybackState()

        PlaybackFastCache.setPlayerContext(playerContext)

        PlaybackCacheHolder.instance = PlaybackCacheHolder(playerContext, this)

        assetRequestManager = PlaybackAssetRequestManager(playerContext, DataSaverQualitySelector(playerContext, streamingPref), assetRequester, this)

        downloadManager = MediaAssetDownloadManager(metrics)

        dataSourceConfig = PlaybackDataSourceConfig(playerContext, downloadManager, streamingPref.asMeter())

        // This handler runs on the player's playback looper but also calls back into this
        // controller. Any message sent through it reaches handleMessage on that looper instead of
        // eventHandler's.
        val queueHandler = Handler(innerPlayer.getPlaybackLooper(), this)
        playbackQueue = PlaybackQueueManagerImpl(playerContext, queueHandler, handler)

        playbackQueue.addListener(this)

        imageOutput.addQueueListener(playbackQueue)

        innerPlayer.addListener(this)

        queueItemManager = null

        mediaItemRegistry.attachQueue(playbackQueue)

        itemBundles = HashMap()

        mediaItemRegistry.setPreferredQuality(MediaPlaybackPreferences.with(playerContext.getContext()).getWifiAudioQuality())

        // playerBase.initialize() is handed to Daapd.execute rather than called inline here.
        Daapd.execute { playerBase.initialize() }

        queueBinder = PlaybackQueueBinder()
        queueBinder.bindPlaybackQueue(playbackQueue)
        queueBinder.bindRenderers(renderers)

        // Sends the normalization flag and full volume to each AudioPlaybackRenderer.
        applyRendererSettings()
    }

    fun getPlaybackQueue(): PlaybackQueueManagerImpl {
        return playbackQueue
    }

    fun checkQueueWindows() {
        queueWindowA.capacity
        queueWindowB.capacity
    }

    fun verifyClock() {
    }

    /**
     * Stops the player and reports the current item as ended at its last position. When playback
     * could play, the position is also stored so the next playNextItem resumes from it.
     */
    fun stop() {
        itemBundles.clear()
        pendingSeekPosition = -1L
        innerPlayer.setPlayWhenReady(false)
        // Read before innerPlayer.stop(), so message 10 and the saved position reflect where
        // playback was.
        lastKnownPosition = getCurrentPositionMs()
        // Captured before the player is stopped, because a later move to state 1 clears
        // hasStarted.
        val wasPlaying = canPlay()
        val oldItem = currentItem
        if (oldItem != null) {
            val eventMessage = eventHandler.obtainMessage(10, oldItem)
            MessageExtras.setLong(eventMessage, lastKnownPosition)
            eventMessage.sendToTarget()
        }
        innerPlayer.stop()
        // Example: stopped at 42000 ms while canPlay was true. 42000 is stored for currentItemId
        // and kept in resumePosition, and the next playNextItem seeks there.
        if (wasPlaying) {
            PlaybackPositionStore.savePosition(playerContext, currentItemId, lastKnownPosition)
            resumePosition = lastKnownPosition
        }
    }

    /**
     * Maps the mirrored state through mapPlaybackState: states 2, 3 and 4 give 1 when
     * playWhenReady is true and 2 otherwise; any other state gives 0.
     */
    fun getPlaybackStateCode(): Int {
        return mapPlaybackState(playbackState, playWhenReady)
    }

    /**
     * Queue callbacks like this one post their payload, and handleMessage hands it to listeners on
     * eventHandler's looper.
     */
    override fun onItemsRemoved(items: ArrayList<PlayerQueueItem>) {
        eventHandler.obtainMessage(11, items).sendToTarget()
    }

    override fun onPlaybackModesDynamicallyChang(modeContainer: PlaybackModeContainer) {
        eventHandler.obtainMessage(26, modeContainer).sendToTarget()
    }

    override fun notifyBufferedPosition(index: Int) {
        eventHandler.obtainMessage(9, index, 0).sendToTarget()
    }

    override fun notifyBufferingUpdate(index: Int) {
        eventHandler.obtainMessage(8, index, 0).sendToTarget()
    }

    fun addListener(listener: PlaybackEventListener) {
        listeners.add(listener)
    }

    fun addDataListener(queueDataListener: PlaybackDataListener) {
        queueListeners.add(queueDataListener)
    }

    /**
     * Records how the given media id's source was resolved, so that error reports can name the
     * source, url and id. If no usable source is found, nothing is stored and an earlier bundle
     * for that id stays.
     */
    override fun onItemSourceResolved(mediaId: Long) {
        // Requires playNextItem to have installed a queueItemManager.
        val loadedItem = queueItemManager!!.itemsById[mediaId] as LoadedItem?
        var bundle: Bundle? = null
        if (loadedItem != null) {
            bundle = null
            // The sources are checked in order, and the first one that yields a bundle wins. A
            // file source whose asset is null yields nothing, so the scan goes on to the next
            // source.
            for (source in loadedItem.sources) {
                if (source is FileAssetSource) {
                    val asset = source.asset
                    if (asset != null) {
                        bundle = Bundle()
                        bundle.putString("id", asset.id.toString())
                        bundle.putString("url", asset.url)
                        val sourceName: String
                        // The asset type code becomes a source name. For example, code 3 gives
                        // "progressive-download", 6 and 7 both give "hls-progressive-download",
                        // and unlisted codes give "unknown".
                        when (AssetSourceTypes.toCode(asset.assetType)) {
                            1 -> sourceName = "downloaded"
                            2 -> sourceName = "cached"
                            3 -> sourceName = "progressive-download"
                            4 -> sourceName = "progressive-download-mini-sinf"
                            5 -> sourceName = "cached-mini-sinf"
                            6, 7 -> sourceName = "hls-progressive-download"
                            else -> sourceName = "unknown"
                        }
                        bundle.putString("source", sourceName)
                        bundle.putString("size", asset.size.toString())
                    } else {
                        bundle = null
                    }
                } else if (source is StreamingAssetSource) {
                    bundle = Bundle()
                    bundle.putString("source", "hls-streaming")
                    var url = source.url
                    // Streaming sources store an empty string for a missing url or id, so the
                    // bundle always has both keys.
                    var streamId = ""
                    if (url == null) {
                        url = ""
                    }
                    bundle.putString("url", url)
                    val sourceId = source.id
                    if (sourceId != null) {
                        streamId = sourceId
                    }
                    bundle.putString("id", streamId)
                }
                if (bundle != null) {
                    break
                }
            }
        }
        if (bundle != null) {
            bundle.getString("source")
            bundle.getString("url")
            itemBundles[mediaId] = bundle
        }
    }

    override fun onQueueEvent(context: AnalyticsContext) {
        eventHandler.obtainMessage(18, context).sendToTarget()
    }

    /**
     * Sorts a player exception by reason.type. Type 0 carries an IOException, type 1 any Exception
     * with special handling for DRM and decoder failures, and type 2 a RuntimeException. Any other
     * type reports nothing. The result is wrapped in a MediaPlayerException and posted as message
     * 3, unless it duplicates lastError.
     */
    fun onPlayerException(reason: PlaybackExceptionReason) {
        val error = reason.type
        val currentPlaybackItem = currentItem
        val currentItem: PlayerMediaItem? = currentPlaybackItem?.getItem()
        val currentItemBundle = getCurrentItemBundle()
        if (currentItemBundle != null) {
            currentItemBundle.getString("source")
            currentItemBundle.getString("url")
        }

        val sourceType = reason.type
        var exception: Exception?
        var type: Int
        // Branch for type 0, whose cause is cast to IOException.
        if (sourceType == 0) {
            if (sourceType != 0) {
                throw IllegalStateException()
            }
            val ioException = reason.cause!! as IOException
            var failure: Exception = ioException
            val cause = failure.cause
            val cause2: Throwable? = cause?.cause
            // Walks the whole cause chain. Finding a StaleSourceException while playing rebuilds
            // the source with resume on and returns without reporting. Finding one while paused
            // just ends the walk, and the failure is handled like any other.
            var current: Throwable? = failure
            while (current != null) {
                if (current !is StaleSourceException) {
                    current = current.cause
                    continue
                }
                if (playWhenReady) {
                    resumeOnPrepare = true
                    playNextItem()
                    return
                }
                break
            }
            // A missing asset or an HTTP 416 response drops the item's entry from
            // PlaybackFastCache, so the next load does not reuse it.
            if (failure is AssetNotFoundException) {
                invalidateItem(currentItem)
            }
            if (failure is HttpStatusException && failure.responseCode == 416) {
                invalidateItem(currentItem)
            }
            // The error type is 8 when the failure is already a MediaPlayerException of type 8,
            // and 1 otherwise.
            type = if (failure is MediaPlayerException && failure.getType() == 8) 8 else 1
            if (failure is ConnectionLostException) {
                queueItemManager!!.connectionLost = true
            }
            // Connectivity, timeout and HTTP source failures become type 14 and are replaced by a
            // deeper cause. For example, a LoadTimeoutException caused by A, itself caused by B,
            // is reported as B. The checks below run on the replaced exception.
            if (failure is NoConnectivityException || failure is LoadTimeoutException || failure is SocketTimeoutException
                || cause is HttpSourceException || failure is HttpSourceException
            ) {
                if (cause2 != null) {
                    failure = cause2 as Exception
                } else if (cause != null) {
                    failure = cause as Exception
                }
                type = 14
            }
            failure.toString()
            Objects.toString(cause)
            Objects.toString(cause2)
            if (failure is MediaPlayerException && cause is HttpSourceException) {
                type = 14
            }
            // Auto-skip applies only when the final failure is not NoConnectivityException and the
            // type is not 8. It also needs both skipOnErrorEnabled and autoSkipAllowed in the
            // store configuration.
            val skipToNext = failure !is NoConnectivityException && type != 8
            val connectionLost = failure is ConnectionLostException
            val loadTimedOut = failure is LoadTimeoutException
            val socketTimedOut = failure is SocketTimeoutException
            if (skipToNext) {
                val playbackConfig = playerContext.getPlaybackStoreConfiguration() as PlaybackStoreConfigurationImpl
                if (playbackConfig.skipOnErrorEnabled && playbackConfig.autoSkipAllowed) {
                    skipAfterError()
                }
            }
            exception = failure
        } else if (sourceType != 1) {
            if (sourceType != 2) {
                exception = null
            } else {
                if (sourceType != 2) {
                    throw IllegalStateException()
                }
                exception = reason.cause!! as RuntimeException
            }
            type = 0
        } else {
            if (sourceType != 1) {
                throw IllegalStateException()
            }
            // Type 1: the message is extended with the item's asset url, playback store id and
            // playability. isFileUrl records whether the asset is a local file url, and is false
            // when there is no item or url.
            val failure = reason.cause!! as Exception
            exception = failure
            var errorMessageString = failure.message
            val isFileUrl: Boolean
            if (currentItem != null) {
                val assetUrl: String?
                if (currentItem.getAssetUrl() != null) {
                    assetUrl = currentItem.getAssetUrl()
                    isFileUrl = URLUtil.isFileUrl(assetUrl)
                } else {
                    assetUrl = null
                    isFileUrl = false
                }
                errorMessageString = errorMessageString + " assetUrl " + assetUrl +
                        " playbackId " + currentItem.getPlaybackStoreId() +
                        " is playable " + currentItem.isPlayableContent()
            } else {
                isFileUrl = false
            }

            // DRM session failures post message 20 and get type 2, which stops the skip below.
            // Decoder failures post message 21 with their error code. All other type 1 failures
            // get type 0.
            if (failure is DrmSessionException) {
                eventHandler.obtainMessage(20, Pair.create(errorMessageString, isFileUrl)).sendToTarget()
                type = 2
            } else {
                if (failure is RendererDecodeException) {
                    val detailedMessage = errorMessageString + " error code " + failure.errorCode
                    eventHandler.obtainMessage(21, Pair.create(detailedMessage, isFileUrl)).sendToTarget()
                }
                type = 0
            }
            // Every type 1 failure drops the item's cache entry. Only non-DRM failures then move
            // on to the next playable item.
            invalidateItem(currentItem)
            if (type != 2) {
                skipAfterError()
            }
        }

        // Reporting is deduplicated against lastError. An exception with the same message as the
        // previous one is dropped, and two LoadTimeoutExceptions in a row are never both reported,
        // even with different messages. A MediaPlayerException with deduplicate false clears
        // lastError first, so it is always reported. lastError is reset in onPrepareForChange, and in
        // updatePlaybackState when playback reaches state 3 with playWhenReady.
        if (exception != null) {
            if (exception is MediaPlayerException && !exception.deduplicate) {
                lastError = null
            }
            val previous = lastError
            val differentKind = !(previous is LoadTimeoutException && exception is LoadTimeoutException)
            val shouldReport = if (previous == null || previous.message == null || previous.message != exception.message) differentKind else false
            Objects.toString(lastError)
            if (shouldReport) {
                // The wrapper's metadata gets source, url and id from the current item's bundle.
                // The literal string "null" is used for source, url and id when there is no
                // bundle.
                val reported = MediaPlayerException(type, exception)
                var itemIdValue: String? = "null"
                val source = if (currentItemBundle != null) currentItemBundle.getString("source") else "null"
                if (reported.metadata == null) {
                    reported.metadata = HashMap()
                }
                reported.metadata.put("source", source)
                val url = if (currentItemBundle != null) currentItemBundle.getString("url") else "null"
                if (reported.metadata == null) {
                    reported.metadata = HashMap()
                }
                reported.metadata.put("url", url)
                if (currentItemBundle != null) {
                    itemIdValue = currentItemBundle.getString("id")
                }
                if (reported.metadata == null) {
                    reported.metadata = HashMap()
                }
                reported.metadata.put("id", itemIdValue)
                eventHandler.obtainMessage(3, reported).sendToTarget()
            }
            // Updated even when the report was dropped, so a run of identical failures reports
            // only the first.
            lastError = exception
        }
    }

    /**
     * Builds a report string for DRM (20) or renderer (21) failures from the message and
     * downloaded flag in the pair. Other codes return at once.
     */
    fun reportDrmException(pair: Pair<*, *>, errorType: Int) {
        val s1 = pair.first as String?
        val isDownloaded = pair.second as Boolean
        val drmException: Throwable?
        if (errorType == 20) {
            val report = MessageJoiner.join(
                "Report Exception:  FairPlay Subscription null, Current Lease Information: null Exceptiontype: ",
                " DRM "
            ) + " Error Message: " + s1 + " isDownloaded " + isDownloaded
            // An exception object is built only for downloaded content. This method only calls
            // toString on it and neither throws nor posts it.
            drmException = if (isDownloaded) DrmPlaybackException(report) else null
        } else {
            if (errorType != 21) {
                return
            }
            val report = MessageJoiner.join(
                "Report Exception:  FairPlay Subscription null, Current Lease Information: null Exceptiontype: ",
                "  Renderer "
            ) + " Error Message: " + s1 + " isDownloaded " + isDownloaded
            drmException = if (isDownloaded) RendererPlaybackException(report) else null
        }
        if (isDownloaded) {
            drmException!!.toString()
        }
    }

    /**
     * Syncs the current index, id and item with the player's timeline. It reports the previous
     * item as ended and posts item-changed and upcoming-queue messages when the queue item really
     * changed. Reason 0 is treated as an automatic transition, 1 as a seek, and -1 comes from this
     * class's own calls with an empty timeline.
     */
    override fun onTimelineChanged(timeline: PlaybackTimeline?, reason: Int) {
        // An empty timeline gives -1. A null timeline still reads the player's window index and
        // leaves queueSize unchanged.
        val newIndex = if (timeline != null && timeline.isEmpty()) -1 else innerPlayer.getCurrentWindowIndex()
        if (timeline != null) queueSize = timeline.getWindowCount()

        val autoTransition = reason == 0
        val seekTransition = reason == 1
        val indexChanged = currentItemIndex != newIndex

        val currentId = if (currentItem != null) {
            currentItem!!.getPlaybackQueueId()
        } else {
            -1L
        }
        val queueItem = playbackQueue.getItemAtIndex(newIndex)
        val queueItemChanged = currentId != (queueItem?.getPlaybackQueueId() ?: -1L)

        // Tells the current QueueItemManager whether the change came from a seek (reason 1) or not
        // (reason 0), and needs one to exist.
        if (indexChanged || autoTransition || seekTransition) {
            val manager = queueItemManager!!
            if (reason == 0) {
                manager.seekInitiated = false
            } else if (reason == 1) {
                manager.seekInitiated = true
            }
        }

        val oldItem = currentItem
        val oldIndex = currentItemIndex
        currentItemIndex = newIndex

        // The ended event for the old item is posted only when the new index is valid. On an
        // automatic transition the old item must be non-null, and its full duration is used as the
        // final position.
        if (indexChanged || queueItemChanged || autoTransition) {
            if (currentItemIndex != -1) {
                innerPlayer.getCurrentPosition()
                if (autoTransition) {
                    lastKnownPosition = oldItem!!.getItem().getDuration()
                }
                if (oldItem != null) {
                    val eventMessage = eventHandler.obtainMessage(10, oldItem)
                    MessageExtras.setLong(eventMessage, lastKnownPosition)
                    eventMessage.sendToTarget()
                }
            }

            playbackQueue.setCurrentIndex(currentItemIndex)
            this.currentItemId = playbackQueue.getItemIdAtIndex(currentItemIndex)
            this.currentItem = playbackQueue.getItemAtIndex(currentItemIndex)

            val isRepeat = playbackQueue.getRepeatMode() != 0
            // Listeners hear about the change when the queue item differs, or on an automatic
            // transition with a non-zero repeat mode. For example, index 2 to 2 under repeat mode
            // 1 still posts message 4 with both arguments 2.
            if (queueItemChanged || autoTransition && isRepeat) {
                if (reason != -1 && this.currentItem != null) {
                    val tracker = metrics
                    playbackQueue.getItemIdAtIndex(oldIndex)
                    val itemId = this.currentItemId
                    // Metrics: a seek starts request kind 3 timed with
                    // SystemClock.elapsedRealtime, and an automatic transition marks playback
                    // start for the new item id.
                    if (reason == 0 || reason == 1) {
                        if (reason == 1) {
                            tracker.startRequest(3, itemId, SystemClock.elapsedRealtime())
                        } else {
                            tracker.markPlaybackStart(itemId)
                        }
                    }
                }

                // Message 4 carries the old and new index, and message 6 the upcoming items.
                // lastKnownPosition is reset so the next ended event does not reuse it.
                eventHandler.obtainMessage(4, oldIndex, currentItemIndex).sendToTarget()
                eventHandler.obtainMessage(6, playbackQueue.getUpcomingItems()).sendToTarget()
                lastKnownPosition = -1L
                return
            }
        }
    }

    fun sendErrorMessage(error: Throwable?) {
        eventHandler.obtainMessage(31, error).sendToTarget()
    }

    /**
     * Reacts to a queue update by the first matching case: empty queue, insertion type 7, type 8,
     * a jump to a different item, type 9, or an audio-quality change. The upcoming items are
     * posted as message 6 in every case.
     */
    override fun onQueueChanged(manager: PlaybackQueueManager, update: PlaybackQueueUpdate) {
        val updateType = update.getInsertionType()
        val updateItemType = update.updateType()
        val newIndex = manager.getCurrentIndex()
        val currentId = manager.getItemIdAtIndex(newIndex)
        // Index -1 means nothing is left to play. The player is stopped and an empty timeline
        // clears the current index and id.
        if (newIndex == -1) {
            currentItem = null
            innerPlayer.stop()
            onTimelineChanged(PlaybackTimeline.EMPTY, -1)
        } else if (updateType == 7) {
            currentItemId = currentId
            innerPlayer.setPlayWhenReady(resumeOnPrepare)
        } else if (updateType == 8) {
            currentItemId = currentId
            if (innerPlayer.isPlaying() && resumeOnPrepare) {
                innerPlayer.setPlayWhenReady(resumeOnPrepare)
            } else if (!innerPlayer.isPlaying()) {
                val resume = resumeOnPrepare
                if (!resume) {
                    innerPlayer.setPlayWhenReady(resume)
                }
            }
            // Then seeks to the current position in the current window. Any exception from the
            // seek is swallowed.
            try {
                val player = innerPlayer
                val position = player.getCurrentPosition()
                player.seekTo(player.getCurrentWindowIndex(), position)
            } catch (e: Exception) {
                e.toString()
            }
        } else if (updateType != 9 && currentId != currentItemId && newIndex >= 0 && newIndex < queueSize) {
            // The queue now points at a different item inside the known windows, so the player
            // seeks there using pendingSeekPosition. A SeekPositionException is ignored.
            try {
                innerPlayer.seekTo(newIndex, pendingSeekPosition)
            } catch (e: SeekPositionException) {
            }
        } else if (updateType == 9) {
            // Types 9 and audio-quality changes post messages 51 and 50 to the inner player's
            // internal handler instead of touching the player here.
            innerPlayer.internalPlayer.handlerWrapper.handler.obtainMessage(51).sendToTarget()
        } else if (updateItemType == PlaybackQueueUpdate.UpdateType.ITEM_AUDIO_QUALITY_CHANGED) {
            innerPlayer.internalPlayer.handlerWrapper.handler.obtainMessage(50).sendToTarget()
        }
        eventHandler.obtainMessage(6, manager.getUpcomingItems()).sendToTarget()
    }

    /**
     * Replacements of items other than the current one are ignored. For the current one,
     * currentItem is re-read from the queue and listeners get message 12.
     */
    override fun onReplaceCurrentItem(manager: PlaybackQueueManager, item: PlayerQueueItem) {
        if (item.getPlaybackQueueId() == currentItemId) {
            currentItem = manager.getItemAtIndex(manager.getCurrentIndex())
            eventHandler.obtainMessage(12, item).sendToTarget()
        }
    }

    override fun onError(exception: Exception) {
        eventHandler.obtainMessage(3, MediaPlayerException(3, exception)).sendToTarget()
    }

    override fun onApplyUpdateToAllAtomics(manager: PlaybackQueueManager) {

    }

    /**
     * Before the queue changes, the current item is reported as ended, the source is rebuilt, and
     * listeners get the upcoming items.
     */
    override fun onPrepareForChange(manager: PlaybackQueueManager) {
        lastKnownPosition = getCurrentPositionMs()
        val oldItem = currentItem
        if (oldItem != null) {
            val eventMessage = eventHandler.obtainMessage(10, oldItem)
            MessageExtras.setLong(eventMessage, lastKnownPosition)
            eventMessage.sendToTarget()
        }
        playNextItem()
        eventHandler.obtainMessage(6, manager.getUpcomingItems()).sendToTarget()
        // Cleared after the rebuild, so the first error from the new source is reported even if it
        // matches the old one.
        lastError = null
    }

    override fun onItemsAdded(queueItemsAdded: PlaybackQueueItemsAdded) {
        eventHandler.obtainMessage(7, queueItemsAdded).sendToTarget()
    }

    /**
     * Seeks within the current item when playback can play. Otherwise the position is stored only
     * while the queue is empty, for playNextItem to apply later. A SeekPositionException ends the
     * call quietly.
     */
    fun seekToPosition(positionMillis: Long) {
        "seekToPosition: %d".format(positionMillis)
        try {
            if (canPlay()) {
                // Clamps the target to the range from 0 to the duration. With a duration of
                // 180000, a request of 200000 gives 180000 and -500 gives 0. A negative duration
                // clamps any request to 0.
                val newPosition = Math.max(0L, Math.min(positionMillis, innerPlayer.getDuration()))
                lastSeekFrom = innerPlayer.getCurrentPosition()
                val seekFrom = lastSeekFrom
                lastSeekTo = newPosition
                eventHandler.obtainMessage(14, Pair.create(seekFrom, lastSeekTo)).sendToTarget()

                val player = this.innerPlayer
                player.seekTo(player.getCurrentWindowIndex(), newPosition)
                return
            }
            // Requests made while a queue exists but playback cannot yet play are dropped.
            if (queueSize == 0) {
                pendingSeekPosition = positionMillis
            }
            return
        } catch (e: SeekPositionException) {
            e.toString()
            return
        }
    }

    /**
     * Moves to the next playable item by seeking. If the player is then in state 1 with a source,
     * the same source is prepared again without resetting position or state, unlike playNextItem,
     * which installs a new source.
     */
    fun skipAfterError() {
        if (moveToItem(1, playbackQueue.getCurrentIndex(), true)) {
            val player = innerPlayer
            val source = player.mediaSource
            // The prepare sequence mirrors playNextItem's: set the source, take a reset snapshot,
            // mark the prepare pending, send message 0 to the internal player, then apply the
            // snapshot.
            if (source != null && player.state.playbackState == 1) {
                player.mediaSource = source
                val snapshot = player.resetState(false, false, true, 2)
                player.hasPendingPrepare = true
                player.pendingOperations++
                player.internalPlayer.handlerWrapper.handler.obtainMessage(0, 0, 0, source).sendToTarget()
                player.applyState(snapshot, false, 4, 1, false)
            }
        }
    }

    /**
     * Rebuilds playback for the queue's current index. If there is none, it clears the item and
     * stops the player unless it is already in state 1. Otherwise it installs a new
     * QueueItemManager as the media source, prepares it, picks a start position, and applies
     * resumeOnPrepare.
     */
    fun playNextItem() {
        val playerQueueIndex = playbackQueue.getCurrentIndex()
        updateVideoSize(0, 0, 1.0f)
        // The video size is reset to 0 by 0 first, so listeners hear that any previous video is
        // gone.
        if (playerQueueIndex == -1) {
            currentItem = null
            if (playbackState != 1) {
                innerPlayer.stop()
                onTimelineChanged(PlaybackTimeline.EMPTY, -1)
            }
        } else {
            itemBundles.clear()
            queueSize = 0
            hasStarted = false
            isStalled = false
            val itemCallback = QueueItemCallback(this)
            // The new manager receives the mapped state and whether to resume, which is
            // resumeOnPrepare or a pending restart.
            val queueItemManager2 = QueueItemManager(
                playbackQueue, dataSourceConfig, assetRequestManager, assetRequester,
                mapPlaybackState(playbackState, playWhenReady), resumeOnPrepare || restartPending,
                metrics, itemCallback, this
            )

            queueItemManager = queueItemManager2

            val player = innerPlayer
            player.mediaSource = queueItemManager2
            // Unlike the re-prepare in skipAfterError, this reset passes true for its first two
            // flags and sends message 0 with arguments 1 and 1.
            val snapshot = player.resetState(true, true, true, 2)
            player.hasPendingPrepare = true
            player.pendingOperations++
            player.internalPlayer.handlerWrapper.handler.obtainMessage(0, 1, 1, queueItemManager2).sendToTarget()
            player.applyState(snapshot, false, 4, 1, false)

            restartPending = false
            // The start position is chosen in order: a pending seek (also posted as message 14),
            // then a saved resumePosition, then the start of the window when the index is above 0.
            // Example: resumePosition 42000 at index 3 seeks to (3, 42000) and clears it.
            if (pendingSeekPosition != -1L) {
                lastSeekFrom = innerPlayer.getCurrentPosition()
                val seekFrom = lastSeekFrom
                lastSeekTo = pendingSeekPosition
                eventHandler.obtainMessage(14, Pair.create(seekFrom, lastSeekTo)).sendToTarget()
                innerPlayer.seekTo(playerQueueIndex, pendingSeekPosition)
            } else {
                val position = resumePosition
                if (position != -1L) {
                    innerPlayer.seekTo(playerQueueIndex, position)
                    resumePosition = -1L
                } else if (playerQueueIndex > 0) {
                    innerPlayer.seekTo(playerQueueIndex, -9223372036854775807L)
                }
            }

            // The playWhenReady passed here decides whether the new source starts playing.
            innerPlayer.setPlayWhenReady(resumeOnPrepare)
        }
        // Reset on both branches, so a pending seek is applied at most once.
        pendingSeekPosition = -1L
    }

    /**
     * Returns -1 instead of a position when there is no timeline, when stalled, when the player
     * returns its unset sentinel, or when it throws IndexOutOfBoundsException.
     */
    fun getCurrentPositionMs(): Long {
        if (queueSize == 0) {
            return -1
        }

        if (isStalled) {
            return -1
        }

        try {
            val position = innerPlayer.getCurrentPosition()
            if (position != -9223372036854775807L) {
                return position
            }
        } catch (e: IndexOutOfBoundsException) {
        }
        return -1
    }

    /**
     * Prefers the player's duration. It falls back to the current item's metadata duration when
     * the player has no timeline, returns the unset sentinel, or throws. It returns -1 when no
     * item is current or playback is stalled.
     */
    fun getDurationMs(): Long {
        if (currentItemIndex < 0) {
            return -1
        }

        if (isStalled) {
            return -1
        }

        return try {
            val duration = if (queueSize > 0) innerPlayer.getDuration() else -9223372036854775807L
            if (duration != -9223372036854775807L)
                duration
            else {
                val item = this.currentItem
                if (item != null) item.getItem().getDuration() else -1
            }
        } catch (e: IndexOutOfBoundsException) {
            val item = this.currentItem
            if (item != null) item.getItem().getDuration() else -1
        }
    }

    fun getCurrentItem(): PlayerQueueItem? {
        return currentItem
    }

    /**
     * Looks up the bundle by the current item's playback queue id. It returns null when nothing is
     * current or nothing was recorded.
     */
    fun getCurrentItemBundle(): Bundle? {
        return if (currentItem != null) itemBundles[currentItem!!.getPlaybackQueueId()] else null
    }

    /**
     * Scans every audio renderer (track type 1) that is not in render state 0. A later match
     * replaces an earlier one, so the last active audio renderer decides the result, which is null
     * when none qualify.
     */
    fun getAudioFormat(): LoggerUtil? {
        var audioFormat: LoggerUtil? = null
        var rendererIndex = 0
        while (true) {
            if (rendererIndex >= renderers.size) {
                break
            }
            val renderer = renderers[rendererIndex]
            val rendererType = renderer.trackType
            val rendererState = renderer.renderState
            // Codec renderers are skipped when they have no input format or no sample MIME type.
            if (rendererType == 1 && rendererState != 0) {
                if (renderer is CodecAudioRenderer) {
                    val inputFormat = renderer.inputFormat
                    if (inputFormat == null || inputFormat.sampleMimeType == null) {
                        rendererIndex++
                        continue
                    }
                    audioFormat = LoggerUtil.fromFormat(inputFormat)
                    audioFormat.toString()
                } else if (renderer is AudioPlaybackRenderer) {
                    val rendererFormat = LoggerUtil()
                    rendererFormat.sampleRate = renderer.sampleRate
                    rendererFormat.channelCount = renderer.channelCount
                    // The codec name is the renderer's MIME type lowercased with "audio/" removed,
                    // so "audio/flac" becomes "flac". The bitrate is taken from pcmBytesPerSecond,
                    // and encoding is fixed at 2.
                    rendererFormat.codec = renderer.mimeType.lowercase(Locale.getDefault()).replace("audio/", "")
                    rendererFormat.bitrate = renderer.pcmBytesPerSecond
                    rendererFormat.bitDepth = renderer.bitsPerChannel
                    rendererFormat.encoding = 2
                    rendererFormat.toString()
                    audioFormat = rendererFormat
                }
                if (rendererIndex == -1 && audioFormat != null) {
                    return audioFormat
                }
            }
            rendererIndex++
        }
        if (audioFormat == null) {
            return audioFormat
        }
        audioFormat.toString()
        return audioFormat
    }

    /**
     * Dispatches the numbered messages posted by this class. Most codes call one listener method
     * with the payload. Returning false for unknown codes lets the Handler's own handleMessage see
     * them.
     */
    @Suppress("UNCHECKED_CAST")
    override fun handleMessage(msg: Message): Boolean {
        when (msg.what) {
            1 -> for (listener in listeners) {
                listener.onPlaybackStateChanged(this, msg.arg1, msg.arg2)
            }
            2 -> for (listener in listeners) {
                listener.onPlaybackUpdated(this)
            }
            // Every error goes to listeners first. Playback then stops for any
            // PlaybackLeaseException and for an ErrorConditionException with code 2034 or 3063.
            // Other errors leave it running.
            3 -> {
                val mediaPlayerError = msg.obj as MediaPlayerException
                for (listener in listeners) {
                    listener.onPlaybackError(this, mediaPlayerError)
                }
                val errorCause = mediaPlayerError.cause
                if (errorCause !is PlaybackLeaseException) {
                    if (errorCause !is ErrorConditionException) {
                        return true
                    }
                    val errorCode = errorCause.code
                    if (errorCode != 2034 && errorCode != 3063) {
                        return true
                    }
                }
                stop()
            }
            4 -> for (listener in listeners) {
                listener.onCurrentItemChanged(this, msg.arg1, msg.arg2)
            }
            5 -> for (listener in listeners) {
                listener.onBufferingStateChanged(this, msg.arg1 == 1)
            }
            6 -> {
                val queue = msg.obj as List<PlayerQueueItem>
                for (listener in listeners) {
                    listener.onQueueChanged(this, queue)
                }
            }
            7 -> for (listener in listeners) {
                listener.onQueueItemsAdded(this, msg.obj as PlaybackQueueItemsAdded)
            }
            8 -> for (listener in listeners) {
                listener.onBufferingUpdate(this, msg.arg1)
            }
            9 -> for (listener in listeners) {
                listener.onBufferedPositionUpdate(this, msg.arg1)
            }
            10 -> for (listener in listeners) {
                listener.onItemPlaybackEnded(this, msg.obj as PlayerQueueItem, MessageExtras.getLong(msg))
            }
            11 -> for (listener in listeners) {
                listener.onQueueItemsRemoved(this, msg.obj as List<PlayerQueueItem>)
            }
            12 -> for (listener in listeners) {
                listener.onItemMetadataUpdated(this, msg.obj as PlayerQueueItem)
            }
            13 -> for (listener in listeners) {
                listener.onVideoSizeChanged(this, msg.arg1, msg.arg2, msg.obj as Float)
            }
            14 -> {
                val seekPositions = msg.obj as Pair<Long, Long>
                for (listener in listeners) {
                    listener.onSeekStarted(this, seekPositions.first, seekPositions.second)
                }
            }
            15 -> {
                val seekPositions = msg.obj as Pair<Long, Long>
                for (listener in listeners) {
                    listener.onSeekCompleted(this, seekPositions.first, seekPositions.second)
                }
            }
            16 -> {
                val actions = msg.obj as Set<*>
                for (listener in listeners) {
                    listener.onAvailableActionsChanged(this, actions)
                }
            }
            17 -> {
            }
            18 -> for (listener in listeners) {
                listener.onQueueEvent(msg.obj as AnalyticsContext)
            }
            // Sent after the player goes from state 4 to state 1. Playback restarts paused at the
            // queue's start index, or the timeline is cleared if there is none.
            19 -> {
                val startIndex = playbackQueue.getStartIndex()
                if (startIndex != -1) {
                    playbackQueue.setCurrentIndex(startIndex)
                    resumeOnPrepare = false
                    innerPlayer.setPlayWhenReady(false)
                    playNextItem()
                } else {
                    onTimelineChanged(PlaybackTimeline.EMPTY, -1)
                }
            }
            20 -> reportDrmException(msg.obj as Pair<*, *>, 20)
            21 -> reportDrmException(msg.obj as Pair<*, *>, 21)
            22 -> {
                val event = msg.obj!!
                event.toString()
                for (listener in listeners) {
                    listener.onCustomEventStarted(event)
                }
            }
            23 -> {
                val event = msg.obj!!
                event.toString()
                for (listener in listeners) {
                    listener.onCustomEventEnded(event)
                }
            }
            26 -> for (listener in listeners) {
                listener.onPlaybackModeChanged(this, msg.obj as PlaybackModeContainer)
            }
            27 -> for (listener in listeners) {
                val state = msg.obj as PlayerState
                listener.onPlayerStateUpdate(state.queueIndex, state.positionMs, state.currentItem, state.nextItem)
            }
            28 -> for (listener in listeners) {
                listener.onRendererEvent(msg.arg1, msg.arg2)
            }
            // Listeners are now ready: early cache events are flushed. The queue-origin events are
            // flushed too, but only if the queue has already loaded. Each flush copies the events
            // into a new batch before clearing the buffer.
            29 -> {
                listenersReady = true
                if (!pendingEvents.events.isEmpty()) {
                    val batch = ListenerEvent(0)
                    batch.events.addAll(pendingEvents.events)
                    for (listener in listeners) {
                        listener.onPendingEvents(batch)
                    }
                    pendingEvents.events.clear()
                }
                if (queueLoaded) {
                    val batch = ListenerEvent(0)
                    batch.events.addAll(pendingEventsAfterReady.events)
                    for (listener in listeners) {
                        listener.onPendingEvents(batch)
                    }
                    pendingEventsAfterReady.events.clear()
                }
            }
            // Routes one cache event. Example: a queue-origin event (arg1 1) with listenersReady
            // true and queueLoaded false waits in pendingEventsAfterReady until message 31. A
            // non-queue event before listenersReady waits in pendingEvents.
            30 -> {
                val fromQueue = msg.arg1 == 1
                val event = msg.obj as MediaAssetCacheInfo?
                Objects.toString(event)
                if (event != null) {
                    // Returning here skips the direct delivery below.
                    if (fromQueue && !(listenersReady && queueLoaded)) {
                        pendingEventsAfterReady.events.add(event)
                        return true
                    }
                    if (listenersReady) {
                        val batch = ListenerEvent(0)
                        batch.events.add(event)
                        for (listener in listeners) {
                            listener.onPendingEvents(batch)
                        }
                    } else {
                        pendingEvents.events.add(event)
                    }
                }
            }
            // A load error discards the held queue-origin events. Success marks the queue loaded
            // and, if listeners are ready, delivers them through onQueueLoadedEvents.
            31 -> if (msg.obj as Throwable? != null) {
                pendingEventsAfterReady.events.clear()
            } else {
                queueLoaded = true
                if (listenersReady) {
                    val batch = ListenerEvent(0)
                    batch.events.addAll(pendingEventsAfterReady.events)
                    for (listener in listeners) {
                        listener.onQueueLoadedEvents(batch)
                    }
                    pendingEventsAfterReady.events.clear()
                }
            }
            32 -> for (listener in listeners) {
                listener.onPlayerEvent(this, msg.obj as Int)
            }
            else -> return false
        }
        return true
    }

    /**
     * Under the queue's lock, removes every item between playOrderState.start and end inclusive,
     * then clears that state. Nothing happens when the state is empty.
     */
    fun clearQueueItems() {
        val queue = playbackQueue
        synchronized(queue) {
            if (queue.playOrderState.isEmpty()) {
                return
            }
            // All keys are read before any removal, so the range is taken from queueOrder as it
            // stood.
            val itemKeys = ArrayList<Long>()
            var position = queue.playOrderState.start
            while (position <= queue.playOrderState.end) {
                itemKeys.add(queue.queueOrder.get(position))
                position++
            }
            for (i in 0 until itemKeys.size) {
                queue.removeItem(itemKeys[i])
            }
            queue.playOrderState.clear()
        }
    }

    /**
     * Copies the format registered for this media id into a LoggerUtil, or returns null when the
     * registry has no format for it.
     */
    fun getFormatInfo(mediaId: Long): LoggerUtil? {
        val registry = mediaItemRegistry
        val format = if (registry.formats.containsKey(mediaId))
            registry.formats[mediaId]
        else
            null
        if (format == null) {
            return null
        }

        val mediaDetailedInfo = LoggerUtil()
        mediaDetailedInfo.channelCount = format.channelCount
        mediaDetailedInfo.sampleRate = format.sampleRate
        mediaDetailedInfo.codec = format.sampleMimeType
        mediaDetailedInfo.bitrate = format.bitrate
        mediaDetailedInfo.encoding = format.encoding
        mediaDetailedInfo.bitDepth = format.bitDepth
        return mediaDetailedInfo
    }

    /**
     * True once the player has reached state 3 for the current source, as long as it is not
     * stalled. stop and seekToPosition use it.
     */
    fun canPlay(): Boolean {
        return hasStarted && !isStalled
    }

    /**
     * The format from the previous call, sent alongside the new one so listeners can compare the
     * two.
     */
    private var lastAudioFormat: Format? = null

    /**
     * A renderer's new input format gives the delivered variant, posted as message 27. A renderer
     * that reports only the stream's start time leaves the format to be read from it.
     */
    override fun onInputFormatChanged(timeUs: Long?, format: Format?) {
        // When no format is given, the first codec audio renderer that is active and has an input
        // format supplies it. If there is none, nothing is posted.
        val audioFormat = format ?: renderers.filterIsInstance<CodecAudioRenderer>().firstOrNull { it.renderState != 0 && it.inputFormat != null }?.inputFormat ?: return
        val state = PlayerState()
        // The variant is chosen by the first matching rule. Example: "audio/flac" above the hi-res
        // sample rate threshold gives the hi-res lossless variant. An AAC stream below the bitrate
        // threshold gives plain stereo.
        state.queueIndex = when {
            audioFormat.sampleMimeType == "audio/eac3-joc" || audioFormat.codecs == "ec-3" -> AudioConstants.TRACK_VARIANTS_DOLBY_ATMOS
            audioFormat.sampleMimeType in setOf("audio/alac", "audio/flac", "audio/wav", "audio/raw") ->
                if (audioFormat.sampleRate > AudioVariantThreshold.TRACK_SAMPLE_THRESHOLD_HI_RES_LOSSLESS) AudioConstants.TRACK_VARIANTS_HI_RES_LOSSLESS else AudioConstants.TRACK_VARIANTS_LOSSLESS
            audioFormat.bitrate >= AudioVariantThreshold.TRACK_BITRATE_THRESHOLD_HIGH_QUALITY -> AudioConstants.TRACK_VARIANTS_AAC_STEREO_HIGH_QUALITY
            else -> AudioConstants.TRACK_VARIANTS_AAC_STEREO
        }
        // The time arrives in microseconds, so 2500000 becomes 2500 ms. A null time gives 0.
        state.positionMs = (timeUs ?: 0L) / 1000
        state.currentItem = audioFormat
        state.nextItem = lastAudioFormat
        lastAudioFormat = audioFormat
        eventHandler.obtainMessage(27, state).sendToTarget()
    }

    override fun onPlayerError(exception: Exception) {
        eventHandler.obtainMessage(3, MediaPlayerException(3, exception)).sendToTarget()
    }

    /**
     * Mirrors the player's state change, posts state and buffering changes, and reports an item as
     * ended when state 4 is reached. The stored fields are updated only at the end, so every check
     * above compares against the old values.
     */
    override fun updatePlaybackState(newState: Int, newPlayWhenReady: Boolean) {
        // Runs before the no-change check, so each ready-and-playing callback clears lastError
        // even when nothing else changed.
        if (newPlayWhenReady && newState == 3) {
            lastError = null
        }

        if (this.playWhenReady == newPlayWhenReady && playbackState == newState) {
            return
        }

        val oldState = playbackState

        // Entering state 4 reports the ended item and stops the player, and no message 1 is posted
        // for it. The stop leads to a later call with state 1, which posts message 19.
        if (newState == 4) {
            if (oldState != newState) {
                lastKnownPosition = getCurrentPositionMs()
                val oldItem = currentItem
                if (oldItem != null) {
                    val message = eventHandler.obtainMessage(10, oldItem)
                    MessageExtras.setLong(message, lastKnownPosition)
                    message.sendToTarget()
                }
                lastKnownPosition = -1L
                innerPlayer.stop()
            }
        } else {
            // Message 1 is posted only when the mapped state changes. Example: (3, true) to (3,
            // false) maps from 1 to 2 and posts message 1 with arguments 1 and 2.
            val oldPlaybackState = mapPlaybackState(oldState, this.playWhenReady)
            val newPlaybackState = mapPlaybackState(newState, newPlayWhenReady)
            if (oldPlaybackState != newPlaybackState) {
                eventHandler.obtainMessage(1, oldPlaybackState, newPlaybackState).sendToTarget()
            }

            // Message 5 reports buffering on entering state 2 (arg1 1) and on leaving it (arg1 0).
            if ((playbackState == 2 || newState == 2) && playbackState != newState) {
                eventHandler.obtainMessage(5, if (newState == 2) 1 else 0, 0).sendToTarget()
            }

            // State 1 clears the per-source flags. Coming from state 4, it also posts message 19
            // to restart from the queue's start index.
            if (newState == 1) {
                queueSize = 0
                hasStarted = false
                isStalled = false
                if (playbackState == 4) {
                    eventHandler.sendEmptyMessage(19)
                }
            }
        }

        // The first arrival at state 3 closes the prepare metric for the current item and allows
        // canPlay.
        if (playbackState != 3 && newState == 3) {
            metrics.onPrepareCompleted(currentItemId)
            hasStarted = true
        }

        this.playWhenReady = newPlayWhenReady
        this.playbackState = newState
    }

    /** Called once the controller's listeners are added: they are ready for the events held until now. */
    fun init() {
        eventHandler.sendEmptyMessage(29)
    }

    /** The listeners hear the current state again. */
    fun refreshState() {
        eventHandler.sendEmptyMessage(2)
    }

    /**
     * Stores the handler so clearDelayedHandler can later remove message 17 from it.
     */
    fun setCallbackHandler(handler: Handler) {
        this.delayedHandler = handler
    }

    /**
     * The handler argument is not used. The stored handler, if any, loses its pending message 17
     * and is dropped.
     */
    fun clearDelayedHandler(handler: Handler?) {
        val current = this.delayedHandler
        if (current != null) {
            current.removeMessages(17)
        }
        this.delayedHandler = null
    }

    /**
     * Sends the volume as message type 2 to each renderer with track type 1, through a new
     * PlayerMessage for the current window.
     */
    fun setVolume(volume: Float) {
        val volumeValue: Float = volume
        for (renderer in renderers) {
            if (renderer.trackType == 1) {
                val player = innerPlayer
                val volumeMessage = PlayerMessage(player.internalPlayer, renderer, player.state.timeline, player.getCurrentWindowIndex(), player.applicationHandler)
                // A new message is never already sent, so these checks pass. Setting fields after
                // sending would throw IllegalStateException.
                val sent = volumeMessage.isSent
                if (sent) {
                    throw IllegalStateException()
                }
                volumeMessage.type = 2
                if (sent) {
                    throw IllegalStateException()
                }
                volumeMessage.payload = volumeValue
                volumeMessage.send()
            }
        }
    }

    /**
     * For each AudioPlaybackRenderer, sends the normalization setting as message type 10001 and
     * then volume 1.0 as type 2. For those renderers this replaces any volume set earlier through
     * setVolume.
     */
    override fun applyRendererSettings() {
        val rendererOption = playerContext.isVolumeNormalizationEnabled()
        for (renderer in renderers) {
            if (renderer is AudioPlaybackRenderer) {
                val player = innerPlayer
                val optionMessage = PlayerMessage(player.internalPlayer, renderer, player.state.timeline, player.getCurrentWindowIndex(), player.applicationHandler)
                if (optionMessage.isSent) {
                    throw IllegalStateException()
                }
                optionMessage.type = 10001
                if (optionMessage.isSent) {
                    throw IllegalStateException()
                }
                optionMessage.payload = rendererOption
                optionMessage.send()
                val player2 = innerPlayer
                val volumeMessage = PlayerMessage(player2.internalPlayer, renderer, player2.state.timeline, player2.getCurrentWindowIndex(), player2.applicationHandler)
                if (volumeMessage.isSent) {
                    throw IllegalStateException()
                }
                volumeMessage.type = 2
                val fullVolume: Float = 1.0f
                if (volumeMessage.isSent) {
                    throw IllegalStateException()
                }
                volumeMessage.payload = fullVolume
                volumeMessage.send()
            }
        }
    }

    /**
     * Moves offset steps from currentIndex to the nearest playable item, searching forward for a
     * positive offset and backward otherwise. It returns false when none is found, or when it
     * lands on the same index with repeat mode 0. On success, queue listeners hear onSkip with the
     * offset.
     */
    fun moveToItem(offset: Int, currentIndex: Int, seek: Boolean): Boolean {
        var targetIndex = playbackQueue.normalizeIndex(currentIndex + offset)
        if (!playbackQueue.isPlayableAtIndex(targetIndex)) {
            targetIndex = if (offset > 0) playbackQueue.nextPlayableIndex(targetIndex) else playbackQueue.previousPlayableIndex(targetIndex)
        }

        if (targetIndex == -1) {
            return false
        }
        // Example: with repeat mode 0, a one-item queue maps index 0 plus 1 back to 0, so the call
        // returns false.
        if (targetIndex == currentIndex && playbackQueue.getRepeatMode() == 0) {
            return false
        }
        for (listener in queueListeners) {
            listener.onSkip(offset)
        }

        // With seek, the player moves to the start of the target window and the timeline callback
        // updates the state. Without it, the fields change here and messages 4 and 6 are posted
        // directly.
        if (seek) {
            lastKnownPosition = getCurrentPositionMs()
            innerPlayer.seekTo(targetIndex, -9223372036854775807L)
        } else {
            playbackQueue.setCurrentIndex(targetIndex)
            currentItemId = playbackQueue.getItemIdAtIndex(targetIndex)
            currentItem = playbackQueue.getItemAtIndex(targetIndex)
            eventHandler.obtainMessage(4, currentIndex, targetIndex).sendToTarget()
            eventHandler.obtainMessage(6, this.playbackQueue.getUpcomingItems()).sendToTarget()
        }
        pendingSeekPosition = -1L
        return true
    }

    /**
     * A change in pixel ratio alone posts nothing. Example: (1920, 1080, 1.0) followed by (1920,
     * 1080, 1.33) leaves the stored size and listeners unchanged.
     */
    fun updateVideoSize(width: Int, height: Int, pixelRatio: Float) {
        if (width == videoWidth && height == videoHeight) {
            return
        }

        videoWidth = width
        videoHeight = height
        eventHandler.obtainMessage(13, width, height, pixelRatio).sendToTarget()
    }

    /**
     * Message 15 is posted only when a seek was recorded by seekToPosition or playNextItem. Seek
     * markers and any pending seek are reset either way.
     */
    override fun onSeekProcessed() {
        if (lastSeekTo != -1L) {
            eventHandler.obtainMessage(15, Pair.create(lastSeekFrom, lastSeekTo)).sendToTarget()
        }
        pendingSeekPosition = -1L
        lastSeekFrom = -1L
        lastSeekTo = -1L
    }

    /**
     * Every code is reported as message 3, which stops playback. Code 2002 becomes type 11 with
     * condition 2034, code 3063 becomes type 10 with condition 3063, and any other code becomes
     * type 4 with a PlaybackLeaseException.
     */
    override fun onLeaseAcquireFailed(errorCode: Int) {
        if (errorCode != 2002) {
            val handler = this.eventHandler
            if (errorCode != 3063) {
                handler.obtainMessage(
                    3,
                    MediaPlayerException(4, PlaybackLeaseException(CodeMessageJoiner.join("ERROR acquiring playback lease code: ", errorCode)))
                ).sendToTarget()
                return
            }
            handler.obtainMessage(
                3,
                MediaPlayerException(10,
                    ErrorConditionException(CodeMessageJoiner.join("ERROR acquiring playback lease code: ", errorCode), 3063))
            ).sendToTarget()
            return
        }
        this.eventHandler.obtainMessage(
            3,
            MediaPlayerException(11,
                ErrorConditionException(CodeMessageJoiner.join("ERROR acquiring playback lease code: ", errorCode), 2034))
        ).sendToTarget()
    }

    /**
     * Codes 2034 and 3063 are reported with types 11 and 10, and handleMessage stops playback for
     * them. Code 3770 is reported as type 6 with the item id in the metadata. Other codes are
     * reported as type 0 and playback continues.
     */
    override fun onLeaseError(errorCode: Int, s: String) {
        if (errorCode != 2034) {
            if (errorCode != 3063) {
                if (errorCode != 3770) {
                    // Codes 1000000 to 1000002 skip to the next playable item without reporting
                    // anything.
                    when (errorCode) {
                        1000000, 1000001, 1000002 -> {
                            skipAfterError()
                            return
                        }
                        else -> {
                            val error = MediaPlayerException(0,
                                ErrorConditionException(ErrorMessageJoiner.join("ERROR MSG: ", s), errorCode))
                            eventHandler.obtainMessage(3, error).sendToTarget()
                            return
                        }
                    }
                }
                val error = MediaPlayerException(6,
                    ErrorConditionException(ErrorMessageJoiner.join("ERROR 3770 acquiring playback lease code: for item ", s), errorCode))
                if (error.metadata == null) {
                    error.metadata = HashMap()
                }
                error.metadata.put("itemId", s)
                eventHandler.obtainMessage(3, error).sendToTarget()
                return
            }
            val error = MediaPlayerException(10,
                ErrorConditionException(ErrorMessageJoiner.join("ERROR MSG: ", s), 3063))
            eventHandler.obtainMessage(3, error).sendToTarget()
            return
        }
        val error = MediaPlayerException(11, ErrorConditionException(ErrorMessageJoiner.join("ERROR MSG: ", s), 2034))
        eventHandler.obtainMessage(3, error).sendToTarget()
    }

    /**
     * Under the queue lock, asks the owning provider to fill callback with the item at this queue
     * position. An index outside the queue, or a missing provider, leaves the callback untouched.
     */
    fun loadItemAt(callback: MediaItemMetadata, index: Int) {
        val queue = playbackQueue
        synchronized(queue) {
            if (index >= 0) {
                val itemKeys = queue.queueOrder
                if (index < itemKeys.size) {
                    // High 32 bits select the provider, low 32 bits the item within it.
                    val packedKey = itemKeys.get(index)
                    // Example: a key of (2 shl 32) or 7 selects provider 2 and item 7 within it.
                    val itemIndex = (packedKey and 0xffffffffL).toInt()
                    val provider = queue.providers.get((packedKey shr 32).toInt())
                    if (provider != null) {
                        provider.fillPlayerItem(callback, itemIndex)
                    }
                    return
                }
            }
            return
        }
    }

    companion object {

        /**
         * Builds the player backend from the renderers and the given components with the default
         * time source. An empty renderer array throws IllegalArgumentException.
         */
        @JvmStatic
        fun createPlayer(
            renderers: Array<BaseRenderer>,
            playbackLooper: Looper,
            trackSelectionHolder: TrackSelectionHolder,
            loadControl: PlaybackLoadControl,
            mediaClock: PlaybackClock,
            qualityPreferences: Allocator
        ): MediaPlayerBackend {
            val timeSource: TimeSource = DefaultTimeSource.instance
            if (renderers.size <= 0) {
                throw IllegalArgumentException()
            }
            return MediaPlayerBackend(
                renderers,
                trackSelectionHolder,
                loadControl,
                mediaClock,
                qualityPreferences,
                timeSource,
                playbackLooper
            )
        }

        // Reads each renderer's track type; the values are not used.
        @JvmStatic
        fun checkRendererTypes(renderers: Array<BaseRenderer>) {
            for (renderer in renderers) {
                renderer.trackType
            }
        }

        // Reads each renderer's track type; the values are not used.
        @JvmStatic
        fun checkRenderers(renderers: Array<BaseRenderer>) {
            for (renderer in renderers) {
                renderer.trackType
            }
        }

        /**
         * Builds the fixed renderer array in this order: two pool-created audio renderers, two DRM
         * audio renderers, one video renderer, two image renderers and one text renderer.
         */
        @JvmStatic
        fun createRenderers(
            context: Context,
            playbackHandler: Handler,
            eventListener: RendererListener,
            videoListener: VideoEventListener,
            imageOutput: ImageOutputDispatcher,
            textOutput: TextOutputDispatcher
        ): Array<BaseRenderer> {
            val drmAudioRenderer = DrmAudioRenderer(context, playbackHandler, eventListener, CodecSelector(0))
            val drmAudioRenderer2 = DrmAudioRenderer(context, playbackHandler, eventListener, CodecSelector(0))
            val videoRenderer = VideoPlaybackRenderer(context, playbackHandler, videoListener, CodecSelector(1))
            val registry = SharedPool.INSTANCE
            val factories = synchronized(registry) {
                registry.acquire()
                registry.pool.size
                registry.pool
            }
            // The pool must yield at least two factories. Each factory creates a renderer, but
            // only the first two are placed in the returned array.
            val audioRenderer = arrayOfNulls<AudioPlaybackRenderer>(factories.size)
            val iterator = factories.iterator()
            var index = 0
            while (iterator.hasNext()) {
                audioRenderer[index] = iterator.next().create(playbackHandler, eventListener, context)
                index++
            }

            val imageRenderer1 = ImageOutputRenderer(imageOutput, playbackHandler.looper)
            val imageRenderer2 = ImageOutputRenderer(imageOutput, playbackHandler.looper)
            val textRenderer = TextOutputRenderer(textOutput, playbackHandler.looper, CodecSelector(2))
            return arrayOf<BaseRenderer>(
                audioRenderer[0]!!, audioRenderer[1]!!, drmAudioRenderer, drmAudioRenderer2,
                videoRenderer, imageRenderer1, imageRenderer2, textRenderer
            )
        }

        /**
         * Example: (3, false) gives 2, (4, true) gives 1, and (1, true) gives 0.
         */
        @JvmStatic
        fun mapPlaybackState(playbackState: Int, playWhenReady: Boolean): Int {
            if (playbackState != 2 && playbackState != 3 && playbackState != 4) {
                return 0
            }

            return if (playWhenReady) 1 else 2
        }

        /**
         * Drops the item's entry from PlaybackFastCache, keyed by its playback store id parsed as
         * a Long. Nothing happens for a null item.
         */
        @JvmStatic
        fun invalidateItem(playerMediaItem: PlayerMediaItem?) {
            if (playerMediaItem != null) {
                try {
                    // An id that does not parse as a Long raises NumberFormatException, which is
                    // caught, so the cache is left unchanged.
                    PlaybackFastCache.invalidate(java.lang.Long.parseLong(playerMediaItem.getPlaybackStoreId()))
                    playerMediaItem.getTitle()
                } catch (numEx: NumberFormatException) {
                    numEx.toString()
                }
            }
        }
    }
}
