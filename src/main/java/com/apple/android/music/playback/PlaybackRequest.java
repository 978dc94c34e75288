package com.apple.android.music.playback;

import android.os.Parcel;

/**
 * A playback request as sent in a Parcel: its id.
 */
public final class PlaybackRequest {
    public final String id;

    public PlaybackRequest(Parcel parcel) {
        this.id = parcel.readString();
    }
}
