// Stand-in ExoPlayer-shaped type for the playback library: the track groups a media period exposes.
package com.apple.android.music.playback;

import java.util.Arrays;

public final class TrackGroupArray {
    public final TrackGroup[] groups;
    public final int length;

    public TrackGroupArray(TrackGroup... groups) {
        this.groups = groups;
        this.length = groups.length;
    }

    public TrackGroup get(int index) {
        return groups[index];
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TrackGroupArray && Arrays.equals(groups, ((TrackGroupArray) o).groups);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(groups);
    }
}
