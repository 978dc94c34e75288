/*
 * Sends one HTTPS request to the URI and method taken from an ApiRequestBuilder, then stores the
 * outcome in response. execute opens the connection through openConnection, turns the HTTP status
 * into either parsed data, a parsed error body or a typed error, and disconnects in finally once a
 * connection exists. Parsing is handed to responseParser. Callers read response after execute
 * returns.
 */
package com.apple.android.music.playback

import android.net.Uri
import com.apple.android.music.playback.player.MediaPlayerContext
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Class for connecting to API resources over HTTP.
 *
 * @property playerContextRef The player context instance.
 * @property responseParser The parser for the API response from this request.
 * @property uri The URI encapsulated in this request.
 * @property requestMethod The method of HTTP request.
 */
internal class MediaApiRequest(private val playerContext: MediaPlayerContext,
                               private val responseParser: MediaApiResponseParser,
                               builder: ApiRequestBuilder) {
    /**
     * Built once here, so paths or query parameters added to the builder later do not change this
     * request.
     */
    private val uri = builder.urlBuilder.build()
    private val requestMethod = builder.requestMethod
    private val playerContextRef = playerContext

    /**
     * Stays null until execute runs, and also stays null if reading the status or body throws an
     * IOException.
     */
    var response: BaseMediaApiResponse? = null

    private fun parseSuccessResponse(inputStream: InputStream): BaseMediaApiResponse {
        val data = try {
            // Only an IOException is caught; it yields EmptyResponseData, so a 200 status still
            // gives data with a null error.
            responseParser.parseData(inputStream)
        } catch (e: IOException) {
            EmptyResponseData()
        }

        return BaseMediaApiResponse(data, null)
    }

    private fun parseForbiddenResponse(inputStream: InputStream): BaseMediaApiResponse {
        val error = try {
            // A parse failure on the 403 body becomes a PARSE_ERROR error instead of a missing
            // response.
            responseParser.parseError(inputStream)
        } catch (e: IOException) {
            // create error
            BaseMediaApiError(ErrorType.PARSE_ERROR, "Forbidden Response Parse Errror",
                    "Forbidden Response Parse Errror")
        }

        return BaseMediaApiResponse(null, error)
    }

    private fun openConnection(uri: Uri, requestMethod: HttpRequestMethod): HttpsURLConnection? {
        // Returns before any network access when the context is not ready; execute then reports
        // CONNECTION_ERROR.
        if (!playerContext.isReady) {
            return null
        }

        try {
            val url = URL(uri.toString())
            val connection = url.openConnection() as HttpsURLConnection
            // Both timeouts are 10000 ms, so a stalled connect or read ends with an IOException
            // after 10 seconds.
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.requestMethod = requestMethod.name
            connection.setRequestProperty("Accept", "*/*")
            connection.setRequestProperty("User-Agent", playerContext.userAgent)
            // The developer token is sent as a Bearer credential, and the music user token goes in
            // its own header.
            connection.addRequestProperty("Authorization", "Bearer " + playerContext.developerToken)
            connection.addRequestProperty("Music-User-Token", playerContext.musicUserToken)
            // An IOException from building the URL, opening or connecting is caught below and
            // returns null.
            connection.connect()

            return connection
        } catch (e: IOException) {
            // connection failed, fall through and return null
        }

        return null
    }

    private fun closeConnection(connection: HttpsURLConnection) {
        try {
            connection.disconnect()
        } catch (e: IOException) {
            // ignore
        }
    }

    fun execute() {
        val connection = openConnection(uri, requestMethod)

        if (connection == null) {
            // create connection error
            val error = BaseMediaApiError(ErrorType.CONNECTION_ERROR, "", "")
            response = BaseMediaApiResponse(null, error)
            return
        }

        try {
            val responseCode = connection.responseCode
            // The order matters: 200, 401 and 403 are matched before the broad check below. For
            // example, 404 or 302 gives UNKNOWN and 503 gives SERVER_ERROR.
            when {
                responseCode == HttpURLConnection.HTTP_OK -> {
                    val inputStream = connection.inputStream
                    response = parseSuccessResponse(inputStream)
                }
                responseCode == HttpURLConnection.HTTP_UNAUTHORIZED -> {
                    // Notify invalid session
                    val error = BaseMediaApiError(ErrorType.UNAUTHORIZED, "", "")
                    response = BaseMediaApiResponse(null, error)
                }
                responseCode == HttpURLConnection.HTTP_FORBIDDEN -> {
                    // Handle forbidden response
                    val errorStream = connection.errorStream
                    // The body of a 403 is read from errorStream, because inputStream holds the
                    // body only on success.
                    response = parseForbiddenResponse(errorStream)
                }
                responseCode < HttpURLConnection.HTTP_INTERNAL_ERROR -> {
                    // Notify unknown error
                    val error = BaseMediaApiError(ErrorType.UNKNOWN, "", "")
                    response = BaseMediaApiResponse(null, error)
                }
                else -> {
                    // Notify server error
                    val error = BaseMediaApiError(ErrorType.SERVER_ERROR, "", "")
                    response = BaseMediaApiResponse(null, error)
                }
            }
        } catch (e: IOException) {
            // response stays unset
        } finally {
            // Runs even when an IOException ends the try block, so every opened connection is
            // disconnected.
            closeConnection(connection)
        }
    }
}
