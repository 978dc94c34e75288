package com.apple.android.music.playback

import java.io.IOException

/** The item's source is out of date and has to be built again. */
class StaleSourceException(message: String? = null) : IOException(message)
