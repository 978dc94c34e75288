/*
 * Error value that defaults to the UNKNOWN type with an empty title and message.
 */
package com.apple.android.music.playback

data class BaseMediaApiError(
    override val errorType: ErrorType = ErrorType.UNKNOWN,
    override val title: String = "",
    override val message: String = ""
) : ApiResponseError
