// Stand-in ExoPlayer-shaped type for the playback library: the text renderer (track type 3), made with its TextOutputDispatcher. It takes
// no format (the stand-in decodes no text), so the player leaves it disabled.
package com.apple.android.music.playback;

import android.os.Looper;

public final class TextOutputRenderer extends FormatlessRenderer {
    public final TextOutputDispatcher output;
    public final Looper looper;
    public final CodecSelector codecSelector;

    public TextOutputRenderer(TextOutputDispatcher output, Looper looper, CodecSelector codecSelector) {
        super(3);
        this.output = output;
        this.looper = looper;
        this.codecSelector = codecSelector;
    }
}
