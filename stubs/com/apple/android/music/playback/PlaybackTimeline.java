// Stand-in ExoPlayer-shaped type for the playback library: the player's timeline, one window and period per queue item (EMPTY has none).
package com.apple.android.music.playback;

/**
 * Each period's uid is its index; getPeriod and getWindow hand back their argument untouched.
 */
public final class PlaybackTimeline extends Timeline {
    public static final PlaybackTimeline EMPTY = new PlaybackTimeline(0);

    public final int itemCount;

    public PlaybackTimeline(int itemCount) {
        this.itemCount = itemCount;
    }

    public boolean isEmpty() {
        return itemCount == 0;
    }

    @Override
    public int getIndexOfPeriod(Object uid) {
        return uid instanceof Integer && (Integer) uid < itemCount ? (Integer) uid : -1;
    }

    @Override
    public Period getPeriod(int periodIndex, Period period, boolean setIds) {
        return period;
    }

    @Override
    public int getPeriodCount() {
        return itemCount;
    }

    @Override
    public Window2 getWindow(int windowIndex, Window2 window, long defaultPositionProjectionUs) {
        return window;
    }

    @Override
    public int getWindowCount() {
        return itemCount;
    }

    @Override
    public Object getUid(int periodIndex) {
        return periodIndex;
    }
}
