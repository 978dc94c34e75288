/*
 * execute runs the whole exchange on the calling thread, which Android forbids on the main thread.
 * Callers read response after execute returns. A non-200 status leaves response unchanged, so it
 * stays null unless an earlier call set it. An IOException sets response to null.
 */
package com.apple.android.music.playback

import android.util.Base64
import com.apple.android.music.playback.player.MediaPlayerContext
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * POST of a FairPlay session exchange (SPC) for one key to the key server, signed with the
 * player's tokens. Body: {"adamId", "keyUri", "spc" (Base64)}; the JSON answer
 * {"statusCode", "keyValue", "durationSeconds"} is left in [response], null when the request
 * failed.
 */
class KeyRequest(
    private val context: MediaPlayerContext,
    private val id: String,
    private val uri: String?,
    private val request: ByteArray,
    private val serverUri: String
) {
    var response: KeyResponse? = null

    fun execute() {
        val body = JsonObject().apply {
            addProperty("adamId", id)
            addProperty("keyUri", uri)
            // NO_WRAP keeps the Base64 text on one line, with no line breaks inside the JSON
            // string.
            addProperty("spc", Base64.encodeToString(request, Base64.NO_WRAP))
        }
        try {
            val connection = URL(serverUri).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                // Allows 10 seconds each to connect and to read. A timeout raises
                // SocketTimeoutException, an IOException, so response becomes null.
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                connection.setRequestProperty("Content-Type", "application/json")
                connection.setRequestProperty("User-Agent", context.userAgent)
                connection.setRequestProperty("Authorization", "Bearer " + context.developerToken)
                connection.setRequestProperty("Music-User-Token", context.musicUserToken)
                connection.setRequestProperty("X-Apple-Store-Front", context.getStoreFrontId())
                // use closes the output stream after the body is written as UTF-8 bytes, before
                // responseCode is read.
                connection.outputStream.use { it.write(body.toString().toByteArray()) }
                if (connection.responseCode == 200) {
                    // Gson fills KeyResponse by matching JSON keys to its field names. Malformed
                    // JSON throws JsonSyntaxException, which is not an IOException and so is not
                    // caught below.
                    response = Gson().fromJson(connection.inputStream.bufferedReader().use { it.readText() }, KeyResponse::class.java)
                }
            } finally {
                // Runs whether reading succeeded or threw.
                connection.disconnect()
            }
        } catch (e: IOException) {
            response = null
        }
    }
}
