// Stand-in ExoPlayer-shaped type for the playback library: a stream of samples read by a renderer. readData returns -5 when it put a format into the
// holder, -4 when it filled the buffer and -3 when nothing was available.
package com.apple.android.music.playback;

public interface SampleStream {
    boolean isReady();

    int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, boolean formatRequired);

    /** How far the stream is buffered; Long.MIN_VALUE once it is read to its end. */
    default long getBufferedPositionUs() {
        return Long.MIN_VALUE;
    }
}
