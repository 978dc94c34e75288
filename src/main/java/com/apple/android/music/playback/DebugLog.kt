package com.apple.android.music.playback

/**
 * The fetch classes' debug hooks: log() marks a step and getTag() names the log. Debug logging is off.
 */
object DebugLog {
    @JvmStatic
    fun log() {}

    @JvmStatic
    fun getTag() = "MusicKit"
}
