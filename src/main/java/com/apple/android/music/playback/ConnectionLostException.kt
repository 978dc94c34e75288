package com.apple.android.music.playback

import java.io.IOException

/** The connection dropped while the item was loading. */
class ConnectionLostException(message: String? = null, cause: Throwable? = null) : IOException(message, cause)
