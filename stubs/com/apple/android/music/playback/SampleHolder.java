// Stand-in ExoPlayer-shaped type for the playback library: the time of the sample an extractor or stream is at.
package com.apple.android.music.playback;

public final class SampleHolder {
    public long timeUs;
}
