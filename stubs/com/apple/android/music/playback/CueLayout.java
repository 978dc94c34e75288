// Stand-in ExoPlayer-shaped type for the playback library: where a region's cues are placed.
package com.apple.android.music.playback;

public final class CueLayout {
    public final float line;
    public final float position;

    public CueLayout(float line, float position) {
        this.line = line;
        this.position = position;
    }
}
