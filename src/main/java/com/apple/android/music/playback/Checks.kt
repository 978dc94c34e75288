package com.apple.android.music.playback

/** Marks a branch that must not be reached. */
object Checks {
    @JvmStatic
    fun fail() {
        throw IllegalStateException()
    }
}
