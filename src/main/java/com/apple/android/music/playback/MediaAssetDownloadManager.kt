package com.apple.android.music.playback

import java.util.Objects
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Manages individual [MediaAssetDownloadTask] instances.
 *
 * @param downloadTracker The download tracker used to maintain the ongoing downloads.
 */
class MediaAssetDownloadManager(val downloadTracker: PlaybackMetrics) : java.util.concurrent.ThreadFactory, AssetDownloadManager {

    /**
     * At most one download runs at a time, and further tasks wait in the unbounded queue in
     * submission order. The single thread exits after 90 s of idle time and is recreated through
     * newThread when needed.
     */
    @JvmField val executor = ThreadPoolExecutor(
            /* corePoolSize = */ 0, // zero threads instantiated initially
            /* maximumPoolSize = */ 1, // allow only one thread for downloading
            /* keepAliveTime = */ 90000L, // 90 seconds of idle time before the thread is torn down
            /* unit = */ TimeUnit.MILLISECONDS,
            /* workQueue = */ LinkedBlockingQueue(),
            this)

    // thread cache
    val futuresByKey = ConcurrentHashMap<String, Future<*>?>()
    /**
     * Both maps are keyed by cache key. An entry in statesByKey makes startDownload return that
     * state instead of submitting a second task.
     */
    val statesByKey = ConcurrentHashMap<String, AssetDownloadState>()

    /**
     * Creates a new thread used to perform an individual download task. Readable strings are given
     * to the threads rather than their default "Thread-X" names.
     *
     * @param runnable The asynchronous task to run on the newly created thread
     * @return The instantiated thread
     */
    override fun newThread(runnable: Runnable?): Thread {
        return Thread(runnable, "MediaAssetDownloadManager:Executor")
    }

    /**
     * Cancel a download operation on the [MediaAssetDownloadTask] with the provided cache key.
     *
     * @param dataSpec The [DataSpec] containing a cache key identifying the download in progress.
     */
    override fun cancelDownload(dataSpec: DataSpec) {
        // Null and empty keys are rejected because every bookkeeping lookup depends on the key.
        val cacheKey = dataSpec.key
        if (cacheKey == null || cacheKey.isEmpty()) {
            throw IllegalArgumentException("No cache key specified")
        }
        cancelDownload(cacheKey)
    }

    /**
     * Removes the bookkeeping for a download task started by [startDownload] and reports its
     * completion to the download tracker. It is possible that the downloaded file will still be
     * modified by this class even after [removeDownload] is called.
     *
     * @param dataSpec The [DataSpec] containing a cache key identifying the download in progress.
     */
    override fun removeDownload(dataSpec: DataSpec) {
        // The tracker is notified even when the DataSpec has no cache key.
        downloadTracker.onDownloadComplete(dataSpec.uri)

        val cacheKey = dataSpec.key
        if (cacheKey != null) {
            synchronized(this) {
                futuresByKey.remove(cacheKey)
                statesByKey.remove(cacheKey)
            }

            // Only verifies, under the cache lock, that the cache store is present.
            val cacheStore = PlaybackCacheHolder.instance?.cacheStore
            if (cacheStore != null) {
                // Locking on the cache store orders this check with other code that synchronizes
                // on the same object.
                synchronized(cacheStore) {
                    Objects.requireNonNull(cacheStore.store)
                }
            }
        }
    }

    /**
     * Start a [MediaAssetDownloadTask] that downloads data corresponding to a [DataSpec] to a file in the cache.
     *
     * @param dataSource The source containing the data of the file to download.
     * @param dataSpec The [DataSpec] containing a cache key identifying the download.
     * @return The state of the download task.
     */
    @Synchronized
    override fun startDownload(dataSource: DataSource, dataSpec: DataSpec): AssetDownloadState {
        val cacheKey: String = dataSpec.key.orEmpty()
        if (cacheKey.isEmpty()) {
            throw IllegalArgumentException("No cache key specified")
        }

        val existingState = statesByKey[cacheKey]
        if (existingState != null) {
            return existingState
        }

        val state = AssetDownloadState()
        val future = executor.submit(MediaAssetDownloadTask(
                /* state = */ state,
                /* dataSource = */ dataSource,
                /* dataSpec = */ dataSpec,
                this))

        // The future and the state are inserted into their respective maps only after the task
        // has been submitted.
        futuresByKey.containsKey(cacheKey)
        // putIfAbsent keeps whichever future and state were stored first for this key.
        futuresByKey.putIfAbsent(cacheKey, future)
        statesByKey.putIfAbsent(cacheKey, state)
        return state
    }

    /**
     * Removes a download task given by its cache bookkeeping key.
     *
     * @param cacheKey The cache key of the file being downloaded.
     */
    fun cancelDownload(cacheKey: String) {
        // The mapping function returns null, so computeIfAbsent records nothing, and an unknown
        // key leaves both maps unchanged.
        val future = futuresByKey.computeIfAbsent(cacheKey) { _ -> null }
        if (future != null) {
            // cancel(true) interrupts a running task, which sees this through Thread.interrupted
            // and stops; a task still in the queue is never run.
            future.cancel(true)
            futuresByKey.remove(cacheKey)
            statesByKey.remove(cacheKey)
        }
    }
}
