/*
 * Sends an HTTPS request for a stream URI with the player's developer and user tokens on the
 * calling thread. A 200 status hands the open body stream and its connection to
 * callback.onResponse; any other status, or any IOException, reaches callback.onError instead.
 */
package com.apple.android.music.playback

import android.net.Uri
import com.apple.android.music.playback.player.MediaPlayerContext
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/**
 * Fetches a live station's stream asset on the calling thread and hands the answer to the callback.
 */
class RadioStreamAssetFetcher(private val playerContext: MediaPlayerContext) {
    fun fetch(uri: Uri, callback: RequestCallback) {
        try {
            // The uri must be https: any other scheme fails this cast with a ClassCastException,
            // which the IOException handlers below do not catch.
            val connection = URL(uri.toString()).openConnection() as HttpsURLConnection
            val stream = try {
                connection.setRequestProperty("Authorization", "Bearer " + playerContext.developerToken)
                connection.setRequestProperty("Music-User-Token", playerContext.musicUserToken)
                // Reading responseCode sends the request and waits for the status line, so this
                // call blocks the caller.
                val responseCode = connection.responseCode
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    // On a non-200 status the error body is closed and the connection dropped
                    // before onError runs, and the return keeps onResponse from being called.
                    try {
                        connection.errorStream?.close()
                    } finally {
                        connection.disconnect()
                    }
                    callback.onError(RequestError("HTTP " + responseCode))
                    return
                }
                connection.inputStream
            } catch (e: IOException) {
                // A failure while sending or reading the status disconnects first, then rethrows
                // so the outer catch reports it through onError.
                connection.disconnect()
                throw e
            }
            // From here the callback owns the stream and the connection and must close them; an
            // IOException thrown by onResponse is also reported through onError.
            callback.onResponse(stream, connection)
        } catch (e: IOException) {
            callback.onError(RequestError(e.message))
        }
    }
}
