// Stand-in ExoPlayer-shaped type for the playback library: the track selection of each renderer (null where none).
package com.apple.android.music.playback;

public final class TrackSelectionArray {
    private final TrackSelection[] selections;
    public final int length;

    public TrackSelectionArray(TrackSelection... selections) {
        this.selections = selections;
        this.length = selections.length;
    }

    public TrackSelection get(int index) {
        return selections[index];
    }
}
