package com.apple.android.music.playback

import android.util.Log

/**
 * Reports errors the player recovers from to the log.
 */
object ErrorReporter {
    @JvmStatic
    fun report(e: Throwable) {
        Log.w("ErrorReporter", e)
    }
}
