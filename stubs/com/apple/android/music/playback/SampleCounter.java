// Stand-in ExoPlayer-shaped type for the playback library: counts the samples given to a decoder.
package com.apple.android.music.playback;

public final class SampleCounter {
    public int count;
}
