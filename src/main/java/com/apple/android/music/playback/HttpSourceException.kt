package com.apple.android.music.playback

import java.io.IOException

/** An HTTP data source failed to open or read. */
class HttpSourceException(message: String? = null, cause: Throwable? = null) : IOException(message, cause)
