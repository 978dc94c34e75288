// Stand-in ExoPlayer-shaped type for the playback library: a snapshot of playback parameters that can be sent in a Parcel.
package com.apple.android.music.playback;

import android.os.Parcel;

public final class PlaybackStateSnapshot {
    public PlaybackStateSnapshot(Parcel in) {
    }
}
