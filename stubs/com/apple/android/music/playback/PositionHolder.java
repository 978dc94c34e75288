// Stand-in ExoPlayer-shaped type for the playback library: holds the byte position a load resumes from.
package com.apple.android.music.playback;

public final class PositionHolder {
    public long position;
}
