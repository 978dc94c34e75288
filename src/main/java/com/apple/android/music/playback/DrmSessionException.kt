package com.apple.android.music.playback

/** The DRM session for the item failed in the renderer. */
class DrmSessionException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
