package com.apple.android.music.playback

import com.apple.android.music.playback.model.PlayerMediaItem
import java.io.IOException

/** The downloaded file an item names cannot be read. */
class UnreadableFileError(item: PlayerMediaItem) : IOException("Unreadable file for " + item.getAssetUrl())
