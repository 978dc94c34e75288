package com.apple.android.sdk.authentication

import java.io.InputStream
import org.json.JSONObject

/**
 * Reads the renewal answer {"musicUserToken": "..."}: the new token, or null without one.
 */
internal object RenewalResponse {
    @JvmStatic
    fun readToken(inputStream: InputStream): Any? {
        val body = JSONObject(inputStream.bufferedReader().readText())
        return body.optString("musicUserToken").ifEmpty { null }
    }
}
