package com.apple.android.music.playback

import android.net.Uri
import com.apple.android.music.playback.player.MediaPlayerContext
import java.net.HttpURLConnection
import java.net.URL

/**
 * GET of an item's assets from the play/assets endpoint, signed with the player's tokens. Its
 * query names the store id; the answer is left in [error] by the callback.
 */
class AssetUrlRequest(private val playerContext: MediaPlayerContext, storeId: String?) {
    val encodedQuery: String = "id=" + Uri.encode(storeId ?: "")

    var error: ErrorResponse? = null

    fun execute(uri: Uri, callback: AssetResponseCallback) {
        val connection = URL(uri.toString()).openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", playerContext.userAgent)
            connection.setRequestProperty("Authorization", "Bearer " + playerContext.developerToken)
            connection.setRequestProperty("Music-User-Token", playerContext.musicUserToken)
            connection.setRequestProperty("X-Apple-Store-Front", playerContext.getStoreFrontId())
            val code = connection.responseCode
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            callback.onResponse(code, stream?.bufferedReader()?.use { it.readText() } ?: "")
        } finally {
            connection.disconnect()
        }
    }
}
