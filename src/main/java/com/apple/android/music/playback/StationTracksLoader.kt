/*
 * Fetches the next batch of tracks for a radio station and reports results to registered
 * listeners. fetchTracks resolves the station id and storefront, builds a POST whose path depends
 * on whether the station is live, and either hands the stream-URL case to RadioStreamAssetFetcher
 * or turns the parsed response into tracks or an IOException. Errors reach each
 * AbstractPlaybackQueueItemProvider listener as handler message 2. The companion's static helpers
 * give the fetch task access to the loader and turn failures into ErrorConditionException.
 */
package com.apple.android.music.playback

import android.net.Uri
import com.apple.android.music.playback.configuration.PlaybackStoreConfigurationImpl
import com.apple.android.music.playback.model.ErrorConditionException
import com.apple.android.music.playback.queue.AbstractPlaybackQueueItemProvider
import java.io.IOException
import java.util.concurrent.ExecutorService

class StationTracksLoader(
    internal val configInformation: FetchConfiguration,
    internal val parser: FetchResult?,
    private val backgroundExecutorService: ExecutorService
) : TracksLoader {

    /**
     * A set keeps each listener once, notified in the order it was first added.
     */
    internal val listeners = LinkedHashSet<FetchListener>()
    private val fetchTask = FetchTracksRunnable(this)

    override fun addListener(listener: FetchListener) {
        listeners.add(listener)
    }

    override fun requestFetch() {
        // The Future is dropped, so anything the task throws stays inside it and never reaches
        // this caller.
        backgroundExecutorService.submit(fetchTask)
    }

    override fun init() {
        val source = SourceKind.LOCAL
    }

    internal fun notifyError(e: IOException) {
        // Every listener must be an AbstractPlaybackQueueItemProvider; the error is posted as
        // message 2 to its handler instead of being called directly, unlike notifyTracksFetched.
        for (listener in listeners) {
            (listener as AbstractPlaybackQueueItemProvider).handler.obtainMessage(2, e).sendToTarget()
        }
    }

    internal fun notifyTracksFetched(tracks: List<Track>) {
        for (listener in listeners) {
            listener.onTracksFetched(tracks)
        }
    }

    /**
     * Fetches the next tracks of the station.
     */
    @Throws(IOException::class)
    fun fetchTracks(reasonType: Int, limit: Int): List<Track>? {
        val debugMessage = "fetchTracks() reasonType: $reasonType $TAG"
        val playerContext = configInformation.readContext()!!
        val stationId = configInformation.stationId
        val noTracks = emptyList<Track>()
        val stationIdOverride = configInformation.stationIdOverride
        // The override wins over stationId; with neither, the id path segment is empty.
        val requestStationId: String = stationIdOverride ?: stationId ?: ""
        val debugMessage2 = "fetchTracks() requestStationId: $requestStationId"
        val playbackStoreConfiguration = playerContext.getPlaybackStoreConfiguration()
        var storefront = (playbackStoreConfiguration as PlaybackStoreConfigurationImpl).storeFront
        // With no cached storefront, a storefront request fills the gap; if it also yields null,
        // the IOException below ends the fetch.
        if (storefront == null) {
            val storeFrontRequest = StoreFrontRequest(playerContext)
            storeFrontRequest.fetchStoreFront()
            val storeFrontResponse = storeFrontRequest.buildResponse()
            storefront = storeFrontResponse?.data
        }
        if (storefront == null) {
            throw IOException("Unable to resolve storefront")
        }

        val mediaApiResponseParser = StationTracksResponseParser(parser)
        val isLiveStation = configInformation.isLiveStation
        // This is IllegalArgumentException, not IOException, so acquireTracks passes it through
        // unconverted.
        if (isLiveStation && storefront.isBlank()) {
            throw IllegalArgumentException("storefront is required for live radio requests")
        }
        // Live stations use catalog/{storefront}/stations/{id}, others use
        // stations/next-tracks/{id}; both are POSTs with the same query parameters.
        val apiRequestBuilder = if (isLiveStation) {
            ApiRequestBuilder(playerContext, mediaApiResponseParser, false).apply {
                urlBuilder.appendPath("catalog")
                urlBuilder.appendPath(storefront)
                urlBuilder.appendPath("stations")
                urlBuilder.appendPath(requestStationId)
            }
        } else {
            ApiRequestBuilder(playerContext, mediaApiResponseParser, true).apply {
                urlBuilder.appendPath("stations")
                urlBuilder.appendPath("next-tracks")
                urlBuilder.appendPath(requestStationId)
            }
        }.apply {
            requestMethod = HttpRequestMethod.POST
        }
        apiRequestBuilder.urlBuilder.appendQueryParameter("extend", "enhancedHlsWithMultipleDRMs")
        apiRequestBuilder.urlBuilder.appendQueryParameter("hlsEncryption", "CBC")
        apiRequestBuilder.urlBuilder.appendQueryParameter("limit", "$limit")
        // Adds restrict=explicit only when the player context disallows explicit content.
        if (!playerContext.isExplicitContentAllowed) {
            apiRequestBuilder.urlBuilder.appendQueryParameter("restrict", "explicit")
        }

        var newTracks = emptyList<Track>()
        val build = apiRequestBuilder.build()
        build.execute()
        val response = build.response
        // When the parser has a stream URL, the parsed response is ignored and newTracks stays
        // empty; a play/assets stream lookup for the station goes to RadioStreamAssetFetcher with
        // a callback on this loader.
        if (parser?.streamUrl != null) {
            val stationHash = configInformation.stationHash ?: ""

            val assetFetchUrl = Uri.parse("https://api.music.apple.com/v1").buildUpon()
                .appendPath("play")
                .appendPath("assets")
                .appendQueryParameter("format", "stream")
                .appendQueryParameter("hasDrm", "true")
                .appendQueryParameter("id", requestStationId)
                .appendQueryParameter("kind", "radioStation")
                .appendQueryParameter("mediaType", "0")
                .appendQueryParameter("stationHash", stationHash)
                .appendQueryParameter("keyFormat", "web")
                .build()

            val streamUrlAssetFetcher = RadioStreamAssetFetcher(playerContext)
            streamUrlAssetFetcher.fetch(assetFetchUrl, RadioStreamAssetCallback(this))
        } else {
            val data = response?.data
            val error = response?.error

            // Data that is not a StationTracksEntity, or whose track list is null or empty, yields
            // null just like a response with neither data nor error.
            val stationTracksResponse = if (data != null) {
                val entity = data as? StationTracksEntity
                entity?.mediaItems?.let { nonNullTracks ->
                    if (nonNullTracks.isNotEmpty()) StationTracksResponse(
                        data = nonNullTracks,
                        error = null
                    ) else null
                }
            } else if (error != null) {
                StationTracksResponse(
                    null, BaseMediaApiError(
                        errorType = error.errorType,
                        title = error.title,
                        message = error.message
                    )
                )
            } else null

            if (stationTracksResponse != null) {
                val tracks: List<Track>? = stationTracksResponse.data
                if (tracks != null && tracks.isNotEmpty()) {
                    newTracks = tracks
                } else {
                    for (listener in listeners) {
                        val provider = listener as AbstractPlaybackQueueItemProvider
                        val msgObj = AbstractPlaybackQueueItemProvider.toErrorCondition(stationTracksResponse.error)
                        provider.handler.obtainMessage(2, msgObj).sendToTarget()
                    }
                    throw IOException(stationTracksResponse.error?.message)
                }
            } else {
                throw IOException("Station Tracks Data Response is null")
            }
        }

        // if shuffle is enabled, do not return the fetched tracks
        if (configInformation.playbackQueue.isShuffleEnabled) {
            // Even a successful fetch returns nothing here, so callers see no tracks while the
            // queue is shuffled.
            return noTracks
        } else {
            return newTracks
        }
    }

    fun getConfiguration(): FetchConfiguration = configInformation

    fun getParser(): FetchResult? = parser

    companion object {
        const val defaultReason = 0
        private val TAG: String = StationTracksLoader::class.java.simpleName
        @JvmField
        var debugLevel = 0

        // The fetch task's ways into its loader.
        @JvmStatic
        fun getConfiguration(loader: StationTracksLoader) = loader.configInformation

        @JvmStatic
        fun getParser(loader: StationTracksLoader) = loader.parser

        @JvmStatic
        fun getListeners(loader: StationTracksLoader) = loader.listeners

        @JvmStatic
        fun notifyTracks(loader: StationTracksLoader, tracks: List<Track>) = loader.notifyTracksFetched(tracks)

        @JvmStatic
        fun notifyError(loader: StationTracksLoader, e: IOException) = loader.notifyError(e)

        /** The task retries only ErrorConditionExceptions, so other failures are turned into one. */
        @JvmStatic
        fun acquireTracks(loader: StationTracksLoader, reasonType: Int, limit: Int): List<Track> = try {
            // A null result becomes an empty list. An ErrorConditionException is rethrown as is;
            // any other IOException is wrapped with code 0 and its message, while non-IO failures
            // propagate unchanged.
            loader.fetchTracks(reasonType, limit) ?: emptyList()
        } catch (e: IOException) {
            throw e as? ErrorConditionException ?: ErrorConditionException(e.message, 0)
        }
    }
}
