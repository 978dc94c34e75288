// Stand-in ExoPlayer-shaped type for the playback library: one timed-text cue with its position on screen.
package com.apple.android.music.playback;

public final class Cue {
    public final CharSequence text;
    public final float line;
    public final float position;
    public final int positionAnchor;

    public Cue(CharSequence text, float line, float position, int positionAnchor) {
        this.text = text;
        this.line = line;
        this.position = position;
        this.positionAnchor = positionAnchor;
    }
}
