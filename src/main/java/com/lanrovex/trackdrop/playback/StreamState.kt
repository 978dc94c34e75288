package com.lanrovex.trackdrop.playback

/**
 * What a ForegroundStreamPlayer reports; positions are MediaPlayer milliseconds.
 */
data class StreamState(
    val current: StreamItem? = null,
    val playing: Boolean = false,
    val buffering: Boolean = false,
    val positionMs: Int = 0,
    val durationMs: Int = 0,
    val error: String? = null,
)
