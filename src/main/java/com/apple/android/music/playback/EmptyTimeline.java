/*
 * Represents a timeline with no periods or windows: both counts are zero, uid lookups return -1,
 * and each index access throws IndexOutOfBoundsException because no index is valid.
 */
package com.apple.android.music.playback;

public final class EmptyTimeline extends Timeline {
  @Override
  public final int getIndexOfPeriod(Object uid) {
    // No uid can match when there are no periods, so this is always the not-found value.
    return -1;
  }

  @Override
  public final Period getPeriod(int periodIndex, Period period, boolean setIds) {
    throw new IndexOutOfBoundsException();
  }

  @Override
  public final int getPeriodCount() {
    return 0;
  }

  @Override
  public final Window2 getWindow(int windowIndex, Window2 window, long defaultPositionProjectionUs) {
    throw new IndexOutOfBoundsException();
  }

  @Override
  public final int getWindowCount() {
    return 0;
  }

  @Override
  public final Object getUid(int periodIndex) {
    throw new IndexOutOfBoundsException();
  }
}
