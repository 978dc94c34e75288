package com.apple.android.music.playback

import android.net.Uri
import com.apple.android.music.playback.player.MediaPlayerContext

/**
 * Builder class for an HTTP request to the Apple Music API.
 *
 * @property playerContext The player context instance.
 * @property mediaApiResponseParser The parser for the API response from this request.
 * @property urlBuilder The URL builder for the API request URI.
 * @property requestMethod The method of HTTP request.
 */
internal class ApiRequestBuilder(private val playerContext: MediaPlayerContext,
                                 private val mediaApiResponseParser: MediaApiResponseParser,
                                 isLibraryRequest: Boolean) {
    /**
     * Every path starts from the v1 root, and later segments are appended in call order, so a
     * library request that also calls withStorefront gets ".../v1/me/storefront".
     */
    val urlBuilder = Uri.parse("https://api.music.apple.com/v1").buildUpon()
    var requestMethod = HttpRequestMethod.GET

    init {
        // "me" has to be appended here, before any builder call can add segments, so that it
        // directly follows "v1".
        if (isLibraryRequest) {
            urlBuilder.appendPath("me")
        }
    }

    /**
     * Appends the storefront component to the URL path.
     */
    fun withStorefront(): ApiRequestBuilder {
        urlBuilder.appendPath("storefront")
        return this
    }

    /**
     * Builds the HTTP URL request encapsulated by this Builder.
     */
    fun build(): MediaApiRequest {
        // The request reads the URL and method from this builder when it is built, so later
        // builder calls do not change it.
        return MediaApiRequest(
                playerContext = playerContext,
                builder = this,
                responseParser = mediaApiResponseParser)
    }

    /**
     * Sets the HTTP request method to GET. GET method is the default, so this method call
     * is not required.
     */
    fun useGetMethod(): ApiRequestBuilder {
        requestMethod = HttpRequestMethod.GET
        return this
    }

    /**
     * Add query parameters to the HTTP request.
     */
    fun withQueryParams(queryParams: Map<String, String>): ApiRequestBuilder {
        // Each map entry becomes its own query parameter, and the Uri builder percent-encodes both
        // key and value.
        for (entry in queryParams) {
            val key = entry.key
            val value = entry.value
            urlBuilder.appendQueryParameter(key, value)
        }
        return this
    }
}
