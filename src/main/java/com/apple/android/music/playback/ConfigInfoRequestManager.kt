/*
 * Requests the next tracks of a station on a background executor and hands the outcome to
 * registered listeners. requestConfig submits the one task built at construction around this
 * manager. fetchRemoteConfig sends a POST to stations/next-tracks/<stationId> and runs it
 * synchronously. The media items go to each listener's onConfigFetched, or an
 * ErrorConditionException goes to each listener's handler. Both notify paths walk the same
 * listener set, so a listener added after a fetch has notified misses that result.
 */
package com.apple.android.music.playback

import com.apple.android.music.playback.model.ErrorConditionException
import com.apple.android.music.playback.queue.AbstractPlaybackQueueItemProvider
import java.io.IOException
import java.util.LinkedHashSet
import java.util.concurrent.ExecutorService

/**
 * ConfigInfoRequestManager fetches configuration information on a background executor and notifies its listeners.
 */
class ConfigInfoRequestManager(
    private val configInformationProvider: FetchConfiguration,
    private val responseParser: FetchResult?,
    private val backgroundExecutor: ExecutorService
) : ConfigRequester {
    /**
     * A LinkedHashSet notifies listeners in the order they were added and ignores a listener that
     * is added twice.
     */
    private val listeners: MutableSet<FetchSource> = LinkedHashSet()
    /**
     * Built once in init and reused by every requestConfig call.
     */
    private val fetchTask: ConfigRequestTask

    companion object {
        /**
         * Calls onConfigFetched directly on whatever thread runs the fetch, unlike notifyError,
         * which goes through each listener's handler.
         */
        private fun notifyListeners(manager: ConfigInfoRequestManager, list: List<*>) {
            for (configInfoFetchSource in manager.listeners) {
                configInfoFetchSource.onConfigFetched(list)
            }
        }

        private fun notifyError(manager: ConfigInfoRequestManager, e: ErrorConditionException) {
            for (configInfoFetchSource in manager.listeners) {
                // message 2 carries the error to the listener's handler
                configInfoFetchSource.handler.obtainMessage(2, e).sendToTarget()
            }
        }

        /**
         * Asks the API for the next tracks of the provider's source and hands them to the
         * listeners, or the failure as an ErrorConditionException.
         */
        internal fun fetchRemoteConfig(manager: ConfigInfoRequestManager) {
            val source = manager.configInformationProvider
            try {
                val builder = ApiRequestBuilder(source.readContext()!!, StationTracksResponseParser(manager.responseParser), true)
                // A null stationId appends an empty path segment rather than failing.
                builder.urlBuilder.appendPath("stations").appendPath("next-tracks").appendPath(source.stationId ?: "")
                builder.requestMethod = HttpRequestMethod.POST
                val request = builder.build()
                request.execute()
                // Data of any type other than StationTracksEntity counts as no tracks and takes
                // the error path.
                val tracks = (request.response?.data as? StationTracksEntity)?.mediaItems
                val error = request.response?.error
                if (tracks != null) {
                    notifyListeners(manager, tracks)
                } else {
                    // With no API error in the response, toErrorCondition receives null.
                    notifyError(manager, AbstractPlaybackQueueItemProvider.toErrorCondition(error?.let { BaseMediaApiError(it.errorType, it.title, it.message) }))
                }
            } catch (e: IOException) {
                // An IOException that is not already an ErrorConditionException is wrapped with
                // code 0 and keeps its message.
                notifyError(manager, e as? ErrorConditionException ?: ErrorConditionException(e.message, 0))
            }
        }
    }

    override fun selectLocalSource() {
        val sourceType = SourceKind.LOCAL
    }

    override fun addListener(listener: FetchSource) {
        listeners.add(listener)
    }

    /**
     * Each call queues another run of the same task, so two quick calls give two fetches and two
     * rounds of notifications.
     */
    override fun requestConfig() {
        backgroundExecutor.submit(fetchTask)
    }

    init {
        // Assigned here rather than at the declaration, and handed this manager.
        fetchTask = ConfigRequestTask(this)
    }
}
