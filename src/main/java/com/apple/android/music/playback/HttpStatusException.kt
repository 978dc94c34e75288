package com.apple.android.music.playback

import java.io.IOException

/** An HTTP answer with an unexpected status code. */
class HttpStatusException(@JvmField val responseCode: Int, message: String? = null) : IOException(message ?: "HTTP $responseCode")
