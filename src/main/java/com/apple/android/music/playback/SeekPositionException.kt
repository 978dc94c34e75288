package com.apple.android.music.playback

/** A seek to a window index the timeline does not have. */
class SeekPositionException(message: String? = null) : IllegalStateException(message)
