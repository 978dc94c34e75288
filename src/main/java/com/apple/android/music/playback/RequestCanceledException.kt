package com.apple.android.music.playback

import com.apple.android.music.playback.model.PlayerMediaItem
import java.io.IOException

/** The asset request for the item was canceled before it finished. */
class RequestCanceledException(@JvmField val mediaItem: PlayerMediaItem) :
    IOException("Request canceled for " + mediaItem.getPlaybackStoreId())
