package com.apple.android.music.playback

/** Joins a message and an error text. */
object ErrorMessageJoiner {
    @JvmStatic
    fun join(message: String, error: String?): String = message + error
}
