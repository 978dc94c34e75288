package com.apple.android.music.playback

import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

/**
 * Reads a play/assets answer into the request's error field. A failed HTTP status without a
 * failure type in its body becomes a failure of that status code.
 */
class AssetResponseCallback(private val request: AssetUrlRequest) {
    fun onResponse(statusCode: Int, body: String) {
        val response = try {
            Gson().fromJson(body, ErrorResponse::class.java)
        } catch (e: JsonSyntaxException) {
            null
        }
        request.error = if (statusCode !in 200..299 && response?.failureType.isNullOrEmpty()) {
            ErrorResponse(statusCode.toString(), response?.failureMessage ?: body, null)
        } else {
            response
        }
    }
}
