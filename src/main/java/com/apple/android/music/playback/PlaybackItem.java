package com.apple.android.music.playback;

import android.os.Parcel;

/**
 * A playback item as sent in a Parcel: its id.
 */
public final class PlaybackItem {
    public final String id;

    public PlaybackItem(Parcel parcel) {
        this.id = parcel.readString();
    }
}
