// Stand-in ExoPlayer-shaped type for the playback library: one sample for a decoder: its bytes, time, flags (4 end of stream, Integer.MIN_VALUE decode
// only) and encryption.
package com.apple.android.music.playback;

import java.nio.ByteBuffer;

public final class DecoderInputBuffer {
    public final EncryptionInfo encryptionInfo = new EncryptionInfo();
    public ByteBuffer data;
    public long timeUs;
    public int flags;

    public DecoderInputBuffer(int capacity) {
        data = ByteBuffer.allocateDirect(capacity);
    }

    public void ensureSpaceForWrite(int length) {
        if (data.remaining() >= length) return;
        ByteBuffer larger = ByteBuffer.allocateDirect(data.position() + length);
        data.flip();
        larger.put(data);
        data = larger;
    }

    public boolean hasFlag(int flag) {
        return (flags & flag) == flag;
    }

    public void clear() {
        data.clear();
        timeUs = 0;
        flags = 0;
    }
}
