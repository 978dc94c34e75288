// Stand-in ExoPlayer-shaped type for the playback library: one of the decoder's input slots: its sample buffer and whether the decoder still holds it.
package com.apple.android.music.playback;

import java.util.concurrent.atomic.AtomicBoolean;

public final class InputBufferSlot {
    public final AtomicBoolean busy = new AtomicBoolean(false);
    public final DecoderInputBuffer buffer = new DecoderInputBuffer(64 * 1024);
}
