/*
 * Supplies an auto-play queue source: loadItems sets an AutoPlaySource as the fetch result and
 * hands loading to the FetchSource superclass, while the other overrides return fixed values.
 * Restoring from a Parcel goes through the shared QueueItemCreator.
 */
package com.apple.android.music.playback.queue

import android.os.Parcel
import com.apple.android.music.playback.AutoPlaySource
import com.apple.android.music.playback.FetchSource
import com.apple.android.music.playback.QueueItemCreator
import com.apple.android.music.playback.model.PlayerMediaItem

class AutoPlayPlaybackQueueItemProvider : FetchSource {
    // Nothing to set up beyond what loadItems started.
    override fun prepare() {
        super.prepare()
    }

    override fun loadItems() {
        fetchResult = AutoPlaySource()
        // Assigned before delegating, so the AutoPlaySource is already in place when the
        // superclass load runs.
        super.loadItems()
    }

    override fun setItems(items: List<*>) {
        super.setItems(items)
    }

    override fun setPosition(index: Int) {
        // The index argument is ignored: position always becomes Int.MAX_VALUE.
        position = Int.MAX_VALUE
    }

    override fun toString(): String {
        return String.format(
            "AutoPlayPlaybackQueueItemProvider {id = %s %d}",
            getSourceId(),
            position
        )
    }

    fun getMediaType(): Int {
        return 6
    }

    override fun isIndexValid(index: Int): Boolean {
        // True only for 1 through 7; 0, negatives and anything above 7 return false.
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
