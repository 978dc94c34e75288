// Stand-in for the native decoder's output buffer (JNI binding): a registered ByteBuffer with its
// id, and after decoding the bytes filled, the time of its first frame and its flags.
package com.apple.android.music.renderer.javanative;

import java.nio.ByteBuffer;

public class SVBuffer {
    private final int id;
    final ByteBuffer data;
    int occupancy;
    long ts;
    boolean eos;
    boolean outputStreamChanged;

    public SVBuffer(int id, ByteBuffer data) {
        this.id = id;
        this.data = data;
    }

    public int id() {
        return id;
    }

    public long ts() {
        return ts;
    }

    public int occupancy() {
        return occupancy;
    }

    public boolean isEOS() {
        return eos;
    }

    public boolean outputStreamChanged() {
        return outputStreamChanged;
    }

    public void deallocate() {
        occupancy = 0;
    }
}
