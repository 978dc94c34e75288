/*
 * Parcelable creator that rebuilds CatalogPlaybackQueueItemProvider objects through their Parcel
 * constructor and makes typed arrays for the framework.
 */
package com.apple.android.music.playback.queue;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @hide
 */
public final class CatalogItemProviderCreator implements Parcelable.Creator<CatalogPlaybackQueueItemProvider> {

    @Override
    public final CatalogPlaybackQueueItemProvider createFromParcel(final Parcel parcel) {
        return new CatalogPlaybackQueueItemProvider(parcel);
    }

    @Override
    public final CatalogPlaybackQueueItemProvider[] newArray(final int size) {
        return new CatalogPlaybackQueueItemProvider[size];
    }
}
