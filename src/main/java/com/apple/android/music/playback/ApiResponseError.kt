package com.apple.android.music.playback

/**
 * The parsed body of a failed API answer.
 */
interface ApiResponseError {
    val errorType: ErrorType
    val title: String
    val message: String
}
