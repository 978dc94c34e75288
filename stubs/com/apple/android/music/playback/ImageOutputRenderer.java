// Stand-in ExoPlayer-shaped type for the playback library: the image (artwork metadata) renderer (track type 4), made with its
// ImageOutputDispatcher. It takes no format (the stand-in decodes no images), so the player leaves it disabled.
package com.apple.android.music.playback;

import android.os.Looper;

public final class ImageOutputRenderer extends FormatlessRenderer {
    public final ImageOutputDispatcher output;
    public final Looper looper;

    public ImageOutputRenderer(ImageOutputDispatcher output, Looper looper) {
        super(4);
        this.output = output;
        this.looper = looper;
    }
}
