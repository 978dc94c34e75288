package com.apple.android.music.playback

import com.apple.android.music.playback.model.PlayerMediaItem
import java.io.FileNotFoundException

/** The downloaded file an item names is not there. */
class MissingFileError(item: PlayerMediaItem) : FileNotFoundException("Missing file for " + item.getAssetUrl())
