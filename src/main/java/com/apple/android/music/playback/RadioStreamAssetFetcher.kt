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
            val connection = URL(uri.toString()).openConnection() as HttpsURLConnection
            connection.setRequestProperty("Authorization", "Bearer " + playerContext.developerToken)
            connection.setRequestProperty("Music-User-Token", playerContext.musicUserToken)
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                callback.onError(RequestError("HTTP " + connection.responseCode))
                return
            }
            callback.onResponse(connection.inputStream, connection)
        } catch (e: IOException) {
            callback.onError(RequestError(e.message))
        }
    }
}
