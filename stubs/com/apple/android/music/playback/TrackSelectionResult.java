// Stand-in ExoPlayer-shaped type for the playback library: the selections a TrackSelector made, one per renderer.
package com.apple.android.music.playback;

public final class TrackSelectionResult {
    public final TrackSelection[] selections;

    public TrackSelectionResult(TrackSelection[] selections) {
        this.selections = selections;
    }
}
