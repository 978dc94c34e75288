package com.apple.android.music.playback;

/**
 * One weighted value in a PercentileTracker, with the order it was added in.
 */
public final class Sample {
    public int index;
    public int weight;
    public float value;
}
