package com.apple.android.music.playback

/** Joins a message and an error code. */
object CodeMessageJoiner {
    @JvmStatic
    fun join(message: String, code: Int): String = message + code
}
