package com.apple.android.music.playback

/**
 * Why the player failed: type 0 is a source error (an IOException cause), 1 a renderer error and
 * 2 an unexpected RuntimeException.
 */
class PlaybackExceptionReason(@JvmField val type: Int, override val cause: Exception?) : Exception(cause)
