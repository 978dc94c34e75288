// Stand-in ExoPlayer-shaped type for the playback library: windows and periods of the media being played. DEFAULT (an EmptyTimeline) doubles as the
// default playback parameters, as the audio renderer uses it.
package com.apple.android.music.playback;

public abstract class Timeline {
    public static final Timeline DEFAULT = new EmptyTimeline();

    public abstract int getIndexOfPeriod(Object uid);

    public abstract Period getPeriod(int periodIndex, Period period, boolean setIds);

    public abstract int getPeriodCount();

    public abstract Window2 getWindow(int windowIndex, Window2 window, long defaultPositionProjectionUs);

    public abstract int getWindowCount();

    public abstract Object getUid(int periodIndex);
}
