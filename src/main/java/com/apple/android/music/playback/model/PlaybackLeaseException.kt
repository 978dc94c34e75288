package com.apple.android.music.playback.model

/** The playback lease could not be acquired. */
class PlaybackLeaseException(message: String) : Exception(message)
