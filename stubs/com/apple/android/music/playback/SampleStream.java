// Stand-in ExoPlayer-shaped type for the playback library: a stream of samples read by a renderer. readData returns -5 when it put a format into the
// holder, -4 when it filled the buffer and -3 when nothing was available.
package com.apple.android.music.playback;

public interface SampleStream {
    boolean isReady();

    int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, boolean formatRequired);
}
