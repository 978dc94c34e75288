/*
 * Lets Android rebuild PlaybackItem objects from a Parcel, and create typed PlaybackItem arrays of
 * a given size, when they pass through as Parcelables.
 */
package com.apple.android.music.playback;

import android.os.Parcel;
import android.os.Parcelable;

public final class PlaybackParcelCreator implements Parcelable.Creator {
    @Override // android.os.Parcelable.Creator
    public final Object createFromParcel(Parcel parcel) {
        return new PlaybackItem(parcel);
    }

    @Override // android.os.Parcelable.Creator
    public final Object[] newArray(int size) {
        return new PlaybackItem[size];
    }
}
