// Stand-in ExoPlayer-shaped type for the playback library: the extractor flags a progressive source reads its container with.
package com.apple.android.music.playback;

public final class PlaybackExtractorsFactory {
    public int flags;

    public PlaybackExtractorsFactory withDefaultFlags() {
        flags = 0;
        return this;
    }
}
