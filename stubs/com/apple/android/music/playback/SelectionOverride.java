// Stand-in ExoPlayer-shaped type for the playback library: a forced choice of tracks within one track group of a renderer.
package com.apple.android.music.playback;

import java.util.Arrays;

public final class SelectionOverride {
    public final int groupIndex;
    public final int[] tracks;

    public SelectionOverride(int groupIndex, int[] tracks) {
        this.groupIndex = groupIndex;
        this.tracks = tracks;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SelectionOverride && groupIndex == ((SelectionOverride) o).groupIndex
            && Arrays.equals(tracks, ((SelectionOverride) o).tracks);
    }

    @Override
    public int hashCode() {
        return 31 * groupIndex + Arrays.hashCode(tracks);
    }
}
