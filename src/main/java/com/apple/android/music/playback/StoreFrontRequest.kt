/*
 * Fetches the user's storefront through a GET request built with storefront support, then turns
 * the saved response into a UserStoreFrontResponse. fetchStoreFront must run first, because
 * buildResponse returns null while no response has been saved. A non-empty storefront is also
 * written into the player's store configuration, and an error response is copied into a
 * BaseMediaApiError.
 */
package com.apple.android.music.playback

import com.apple.android.music.playback.configuration.PlaybackStoreConfigurationImpl
import com.apple.android.music.playback.player.MediaPlayerContext

class StoreFrontRequest(private val playerContext: MediaPlayerContext,
                        responseParser: MediaApiResponseParser) {
    private val requestBuilder: ApiRequestBuilder
    private var response: BaseMediaApiResponse? = null

    constructor(playerContext: MediaPlayerContext) : this(playerContext, PlaybackJsonParser())

    init {
        requestBuilder = ApiRequestBuilder(playerContext, responseParser, true)
            .useGetMethod()
            .withStorefront()
    }

    /**
     * Data takes precedence over error. The result is null when data is not a UserStoreFrontEntity
     * with a non-empty storefront, or when there is neither data nor error.
     */
    fun buildResponse(): UserStoreFrontResponse? {
        val data = response?.data
        val error = response?.error

        var userStoreFrontResponse: UserStoreFrontResponse? = null
        if (data != null) {
            val userStoreFrontEntity = data as? UserStoreFrontEntity
            val storeFront = userStoreFrontEntity?.storeFront
            if (storeFront != null && storeFront.isNotEmpty()) {
                (playerContext.playbackStoreConfiguration as PlaybackStoreConfigurationImpl).storeFront = storeFront
                userStoreFrontResponse = UserStoreFrontResponse(storeFront, null)
            }
        } else if (error != null) {
            userStoreFrontResponse = UserStoreFrontResponse(null, BaseMediaApiError(error.errorType, error.title, error.message))
        }
        return userStoreFrontResponse
    }

    /**
     * Replaces any earlier saved response with the one from this request.
     */
    fun fetchStoreFront() {
        val request = requestBuilder.build()
        request.execute()
        response = request.response
    }
}
