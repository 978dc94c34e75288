package com.apple.android.music.playback

import java.io.IOException

/** The network cannot be used to load the asset with the current settings. */
class PlaybackNetworkException(message: String) : IOException(message)
