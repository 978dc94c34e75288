// Stand-in ExoPlayer-shaped type for the playback library: one timed-text cue, its text or image, with its position on screen.
package com.apple.android.music.playback;

import android.graphics.Bitmap;

public final class Cue {
    public final CharSequence text;
    public final Bitmap bitmap;
    public final float line;
    public final float position;
    public final int positionAnchor;

    public Cue(CharSequence text, float line, float position, int positionAnchor) {
        this(text, null, line, position, positionAnchor);
    }

    public Cue(Bitmap bitmap, float line, float position, int positionAnchor) {
        this(null, bitmap, line, position, positionAnchor);
    }

    private Cue(CharSequence text, Bitmap bitmap, float line, float position, int positionAnchor) {
        this.text = text;
        this.bitmap = bitmap;
        this.line = line;
        this.position = position;
        this.positionAnchor = positionAnchor;
    }
}
