// Stand-in ExoPlayer-shaped type for the playback library: a small reusable byte buffer.
package com.apple.android.music.playback;

public final class ScratchBuffer {
    public final byte[] data;

    public ScratchBuffer(byte[] data) {
        this.data = data;
    }
}
