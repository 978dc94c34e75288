// Stand-in ExoPlayer-shaped type for the playback library: receives a track's format.
package com.apple.android.music.playback;

public interface TrackOutput {
    void format(Format format);
}
