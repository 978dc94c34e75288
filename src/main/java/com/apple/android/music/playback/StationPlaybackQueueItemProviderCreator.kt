/*
 * Parcelable.Creator for StationPlaybackQueueItemProvider: createFromParcel passes the Parcel to
 * the provider's Parcel constructor, and newArray returns an array of the given size filled with
 * nulls.
 */
package com.apple.android.music.playback

import android.os.Parcel
import android.os.Parcelable
import com.apple.android.music.playback.queue.StationPlaybackQueueItemProvider

/**
 * Rebuilds StationPlaybackQueueItemProvider from a Parcel.
 */
class StationPlaybackQueueItemProviderCreator : Parcelable.Creator<StationPlaybackQueueItemProvider> {
    override fun createFromParcel(source: Parcel) = StationPlaybackQueueItemProvider(source)

    override fun newArray(size: Int) = arrayOfNulls<StationPlaybackQueueItemProvider>(size)
}
