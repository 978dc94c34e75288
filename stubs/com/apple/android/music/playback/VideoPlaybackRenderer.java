// Stand-in ExoPlayer-shaped type for the playback library: the video renderer (track type 2), made with its VideoEventListener. It takes
// no format (the stand-in decodes no video), so the player leaves it disabled.
package com.apple.android.music.playback;

import android.content.Context;
import android.os.Handler;

public final class VideoPlaybackRenderer extends FormatlessRenderer {
    public final Handler handler;
    public final VideoEventListener listener;
    public final CodecSelector codecSelector;

    public VideoPlaybackRenderer(Context context, Handler handler, VideoEventListener listener, CodecSelector codecSelector) {
        super(2);
        this.handler = handler;
        this.listener = listener;
        this.codecSelector = codecSelector;
    }
}
