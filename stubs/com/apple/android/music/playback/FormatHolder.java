// Stand-in ExoPlayer-shaped type for the playback library: holds the format a sample stream read.
package com.apple.android.music.playback;

public final class FormatHolder {
    public Format format;
}
