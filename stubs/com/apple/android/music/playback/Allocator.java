// Stand-in ExoPlayer-shaped type for the playback library: a bandwidth meter that gives an estimate and the listener that feeds it.
package com.apple.android.music.playback;

public interface Allocator {
    long getBitrateEstimate();

    TransferListener asMeter();
}
