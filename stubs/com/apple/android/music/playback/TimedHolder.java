// Stand-in ExoPlayer-shaped type for the playback library: a sample stream that keeps the time it is at.
package com.apple.android.music.playback;

public abstract class TimedHolder implements SampleStream {
    public final SampleHolder holder = new SampleHolder();
}
