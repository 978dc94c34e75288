package com.apple.android.music.playback

import com.apple.android.music.playback.model.PlayerMediaItem
import java.io.IOException

/** Loading a downloaded item's file failed. */
class LocalLoadError(item: PlayerMediaItem, message: String?) :
    IOException("Loading " + item.getAssetUrl() + " failed: " + message)
