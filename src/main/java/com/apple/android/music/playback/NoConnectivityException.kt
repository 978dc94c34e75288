package com.apple.android.music.playback

import java.io.IOException

/** There is no network to load the item from. */
class NoConnectivityException(message: String? = null) : IOException(message)
