package com.apple.android.music.playback

import java.io.IOException

/** The asset server has no asset for the item; the controller then drops the item's cache entry. */
class AssetNotFoundException(message: String? = null) : IOException(message)
