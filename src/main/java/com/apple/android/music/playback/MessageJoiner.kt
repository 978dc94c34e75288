package com.apple.android.music.playback

/** Joins two parts of a report. */
object MessageJoiner {
    @JvmStatic
    fun join(first: String, second: String): String = first + second
}
