// Stand-in ExoPlayer-shaped type for the playback library: holds the player's current track mapping (set when tracks are selected).
package com.apple.android.music.playback;

public class TrackSelectionHolder {
    public MappedTrackInfo currentMappedTrackInfo;

    public MappedTrackInfo getCurrentMappedTrackInfo() {
        return currentMappedTrackInfo;
    }
}
