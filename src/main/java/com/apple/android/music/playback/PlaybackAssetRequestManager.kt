/*
 * Coordinates asset loading for playback items. It builds a loader for each item by source type
 * and runs one control task at a time on a single-thread executor. Completion callbacks are fanned
 * out to the waiting listeners, which are found by a "<sourceType>_<playbackStoreId>" key.
 * requestsByKey and pendingCallbacksByKey share that key. The completion methods are synchronized
 * and drain both maps for the key, so each waiting callback is called at most once per load. Both
 * executors build their threads through this class's newThread.
 */
package com.apple.android.music.playback

import android.os.Looper
import androidx.collection.ArrayMap
import com.apple.android.music.playback.configuration.PlaybackStoreConfigurationImpl
import com.apple.android.music.playback.model.PlayerMediaItem
import com.apple.android.music.playback.player.MediaPlayerContext
import java.io.IOException
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class PlaybackAssetRequestManager(
    private val playerContext: MediaPlayerContext,
    private val requestFactory: DataSaverQualitySelector,
    val stateListener: StateController,
    private val requestListener: ErrorListener
) : ThreadFactory, PlaybackErrorListener {
    /**
     * Core size 0 with a 90-second keep-alive lets idle download threads time out, so the pool
     * holds no threads when unused.
     */
    val downloadExecutor: ThreadPoolExecutor = ThreadPoolExecutor(0, 2, 90000L, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>(), this)
    /**
     * Holds at most one thread, so control tasks run one after another.
     */
    private val controlExecutor: ThreadPoolExecutor = ThreadPoolExecutor(0, 1, 90000L, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>(), this)
    /**
     * The last control task submitted, so scheduleRequest can skip queuing another while it is
     * outstanding.
     */
    private var pendingRequest: Future<*>? = null
    /**
     * Keyed by "<sourceType>_<playbackStoreId>", for example "2_12345".
     */
    val requestsByKey: MutableMap<String, Future<*>> = ArrayMap(6)
    /**
     * Drained by onAssetReady and onAssetFailed, and each list is removed before its callbacks
     * run.
     */
    val pendingCallbacksByKey: MutableMap<String, MutableList<out PlaybackErrorListener>> = ArrayMap(6)

    override fun newThread(runnable: Runnable): Thread {
        // Every thread from both executors gets this same name.
        return Thread(runnable, "PlaybackAssetRequestManager:Executor")
    }

    /**
     * This manager is passed as the PlaybackErrorListener argument, next to the requestManager
     * argument.
     */
    fun createRequestHandler(mediaItem: PlayerMediaItem, looper: Looper,
                             requestManager: PlaybackAssetRequestManager, localOnly: Boolean): PlaybackLoadHandler? {
        // Source types 1, 2 and 3 pick the loader. Any other type returns null.
        val assetLoader: PlaybackLoadHandler? = when (mediaItem.getSourceType()) {
            1 -> {
                AlacAssetLoader(looper, mediaItem, playerContext, requestFactory,
                    requestManager, this, requestListener, stateListener, localOnly)
            }
            2 -> {
                AacAssetLoader(looper, mediaItem, playerContext, requestFactory,
                    requestManager, this, requestListener, stateListener, localOnly)
            }
            3 -> {
                AssetLoader(looper, mediaItem, playerContext, requestFactory,
                    requestManager, this, requestListener, stateListener, localOnly)
            }
            else -> {
                null
            }
        }
        return assetLoader
    }

    fun scheduleRequest(localOnly: Boolean) {
        // A call made while the previous task is still queued or running is dropped, even if its
        // localOnly differs.
        if (pendingRequest == null || pendingRequest!!.isDone || pendingRequest!!.isCancelled) {
            val job = AssetRequestTask(playerContext, stateListener, localOnly)
            pendingRequest = controlExecutor.submit(job)
        }
    }

    @Synchronized
    override fun onAssetReady(item: PlayerMediaItem, mediaAssetInfo: AssetInfo,
                              loadCallbackInfo: LoadCallbackInfo) {

        // For example, source type 2 and store id 12345 give "2_12345".
        val key = item.getSourceType().toString() + "_" + item.getPlaybackStoreId()
        requestsByKey.size

        val listeners = pendingCallbacksByKey.remove(key)
        if (listeners != null) {
            val storeConfiguration = playerContext.getPlaybackStoreConfiguration() as PlaybackStoreConfigurationImpl
            for (listener in listeners) {
                listener.onAssetReady(item, mediaAssetInfo, loadCallbackInfo)
            }

            // The request entry is removed only when callbacks were waiting, unlike onAssetFailed,
            // which always removes it.
            requestsByKey.remove(key)
        }
        requestsByKey.size
    }

    @Synchronized
    override fun onAssetFailed(item: PlayerMediaItem, error: IOException) {
        val key = item.getSourceType().toString() + "_" + item.getPlaybackStoreId()
        requestsByKey.size

        val pendingCallbackList = pendingCallbacksByKey.remove(key)
        if (pendingCallbackList != null) {
            for (callback in pendingCallbackList) {
                callback.onAssetFailed(item, error)
            }
        }

        // Removed whether or not any callbacks were waiting for this key.
        requestsByKey.remove(key)
        requestsByKey.size
    }
}
