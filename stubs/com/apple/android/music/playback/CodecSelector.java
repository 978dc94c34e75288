// Stand-in ExoPlayer-shaped type for the playback library: picks the codecs a renderer may use, by kind (0 audio, 1 video, 2 text).
package com.apple.android.music.playback;

public final class CodecSelector {
    public final int kind;

    public CodecSelector(int kind) {
        this.kind = kind;
    }
}
