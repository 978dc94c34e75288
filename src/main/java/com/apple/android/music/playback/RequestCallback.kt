package com.apple.android.music.playback

import java.io.IOException
import java.io.InputStream
import javax.net.ssl.HttpsURLConnection

/**
 * Gets the answer of a RadioStreamAssetFetcher request, or its failure.
 */
interface RequestCallback {
    @Throws(IOException::class)
    fun onResponse(inputStream: InputStream, connection: HttpsURLConnection)

    fun onError(requestError: RequestError)
}

/** Why a request failed. */
class RequestError(val message: String?)
