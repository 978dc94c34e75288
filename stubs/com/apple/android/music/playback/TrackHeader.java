// Stand-in ExoPlayer-shaped type for the playback library: a track's bitrate and frame size.
package com.apple.android.music.playback;

public final class TrackHeader {
    public final int bitrate;
    public final int frameSize;

    public TrackHeader(int bitrate, int frameSize) {
        this.bitrate = bitrate;
        this.frameSize = frameSize;
    }
}
