package com.apple.android.music.playback

import com.apple.android.music.playback.model.PlayerMediaItem

/**
 * One entry of a catalog answer: a container's id (or a single item's) and the items it holds.
 */
class ItemsResponse(val id: String?, items: List<PlayerMediaItem>) {
    val items: MutableList<PlayerMediaItem> = items.toMutableList()
}
