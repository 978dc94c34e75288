package com.apple.android.music.playback

import java.io.IOException
import java.io.InputStream

/**
 * Reads an API answer body: the data of a success, or the error of a failure.
 */
interface MediaApiResponseParser {
    @Throws(IOException::class)
    fun parseData(inputStream: InputStream): ApiResponseData

    @Throws(IOException::class)
    fun parseError(inputStream: InputStream): ApiResponseError
}
