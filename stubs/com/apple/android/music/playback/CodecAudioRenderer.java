// Stand-in ExoPlayer-shaped type for the playback library: the base of an audio renderer (track type 1) that decodes with a platform codec; it keeps
// the format of its input.
package com.apple.android.music.playback;

public abstract class CodecAudioRenderer extends BaseRenderer {
    public Format inputFormat;

    protected CodecAudioRenderer() {
        super(1);
    }
}
