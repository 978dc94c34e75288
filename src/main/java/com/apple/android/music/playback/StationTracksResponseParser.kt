/*
 * Parses station-track API bodies: errors into StationTracksError, data into StationTracksEntity
 * through the FetchResult's track parser.
 */
package com.apple.android.music.playback

import java.io.IOException
import java.io.InputStream

class StationTracksResponseParser(private val mediaApi: FetchResult?) : MediaApiResponseParser {

    @Throws(IOException::class)
    override fun parseError(inputStream: InputStream): ApiResponseError = run {
        // A null parse result falls back to a default BaseMediaApiError; null title or message
        // become empty strings.
        val errorResponse = (ErrorResponseParser.parseErrorResponse(inputStream) ?: BaseMediaApiError())
        val errorTitle = errorResponse.title ?: ""
        val errorMessage = errorResponse.message ?: ""
        StationTracksError(errorResponse.errorType, errorTitle, errorMessage)
    }

    @Throws(IOException::class)
    override fun parseData(inputStream: InputStream): ApiResponseData = run {
        @Suppress("UNCHECKED_CAST")
        val tracks = mediaApi?.parseTracksResponse(inputStream) as List<Track>?
        StationTracksEntity(tracks)
    }
}
