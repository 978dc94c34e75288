package com.apple.android.music.playback

import java.io.IOException

/** Loading the item took too long. */
class LoadTimeoutException(message: String? = null, cause: Throwable? = null) : IOException(message, cause)
