// Stand-in ExoPlayer-shaped type for the playback library: rebuilds a TrackGroup from a parcel.
package com.apple.android.music.playback;

import android.os.Parcel;
import android.os.Parcelable;

public final class TrackGroupCreator implements Parcelable.Creator<TrackGroup> {
    @Override
    public TrackGroup createFromParcel(Parcel in) {
        return new TrackGroup(in);
    }

    @Override
    public TrackGroup[] newArray(int size) {
        return new TrackGroup[size];
    }
}
