/*
 * Parcelable creator that rebuilds an AutoPlayPlaybackQueueItemProvider by passing the Parcel to
 * its constructor, and supplies null-filled arrays of the requested size.
 */
package com.apple.android.music.playback

import android.os.Parcel
import android.os.Parcelable
import com.apple.android.music.playback.queue.AutoPlayPlaybackQueueItemProvider

class QueueItemCreator : Parcelable.Creator<AutoPlayPlaybackQueueItemProvider> {
    override fun createFromParcel(source: Parcel): AutoPlayPlaybackQueueItemProvider {
        return AutoPlayPlaybackQueueItemProvider(source)
    }

    override fun newArray(size: Int): Array<AutoPlayPlaybackQueueItemProvider?> {
        return arrayOfNulls<AutoPlayPlaybackQueueItemProvider>(size)
    }
}
