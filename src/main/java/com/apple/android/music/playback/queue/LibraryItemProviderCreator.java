/*
 * Parcelable creator that rebuilds LibraryPlaybackQueueItemProvider objects through their Parcel
 * constructor and makes typed arrays for the framework.
 */
package com.apple.android.music.playback.queue;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @hide
 */
public final class LibraryItemProviderCreator implements Parcelable.Creator<LibraryPlaybackQueueItemProvider> {
    @Override
    public final LibraryPlaybackQueueItemProvider createFromParcel(final Parcel parcel) {
        return new LibraryPlaybackQueueItemProvider(parcel);
    }

    @Override
    public final LibraryPlaybackQueueItemProvider[] newArray(final int size) {
        return new LibraryPlaybackQueueItemProvider[size];
    }
}
