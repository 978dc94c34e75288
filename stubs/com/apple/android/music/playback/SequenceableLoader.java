// Stand-in ExoPlayer-shaped type for the playback library: something that loads media ahead of the playback position.
package com.apple.android.music.playback;

public interface SequenceableLoader {
    long getBufferedPositionUs();

    long getNextLoadPositionUs();

    boolean continueLoading(long positionUs);

    void reevaluateBuffer(long positionUs);

    boolean isLoading();
}
