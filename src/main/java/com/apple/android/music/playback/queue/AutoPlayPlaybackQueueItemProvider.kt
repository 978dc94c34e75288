package com.apple.android.music.playback.queue

import android.os.Parcel
import com.apple.android.music.playback.AutoPlaySource
import com.apple.android.music.playback.FetchSource
import com.apple.android.music.playback.QueueItemCreator
import com.apple.android.music.playback.model.PlayerMediaItem

/**
 * Fetch source fed by AutoPlaySource. It reports 6 as both media type and playback type.
 */
class AutoPlayPlaybackQueueItemProvider : FetchSource {
    override fun prepare() {
        TODO("Not yet implemented")
    }

    override fun loadItems() {
        itemSource = AutoPlaySource()
        super.loadItems()
    }

    override fun setItems2(items: MutableList<PlayerMediaItem>) {
        super.setItems2(items)
    }

    /**
     * The argument is ignored, and position is always pinned to Int.MAX_VALUE.
     */
    override fun setPosition(p: Int) {
        position = Int.MAX_VALUE
    }

    override fun toString(): String {
        return String.format(
            "AutoPlayPlaybackQueueItemProvider {id = %s %d}",
            getSourceId(),
            position
        )
    }

    override fun getMediaType(): Int {
        return 6
    }

    override fun isIndexValid(index: Int): Boolean {
        // Every index from 1 to 7 is valid.
        return index == 2 || index == 3 || index == 4 || index == 1 || index == 5 || index == 6 || index == 7 || index == 3
    }

    override fun isSeekable(): Boolean {
        return true
    }

    override fun getPlaybackType(): Int {
        return 6
    }

    constructor(parcel: Parcel) : super(parcel)
    companion object {
        @JvmField
        val CREATOR = QueueItemCreator()
    }
}
