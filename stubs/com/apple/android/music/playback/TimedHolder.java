// Stand-in ExoPlayer-shaped type for the playback library: a sample stream that keeps the time it is at and tracks the periods it reads.
package com.apple.android.music.playback;

public abstract class TimedHolder implements SampleStream {
    public final SampleHolder holder = new SampleHolder();

    public abstract PeriodTracker getPeriodTracker();

    /** The periods a stream reads; an invalidated period id is no longer read. */
    public interface PeriodTracker {
        void invalidate(long periodId);
    }
}
