package com.apple.android.music.playback;

/**
 * Has no windows or periods. Every index lookup throws, and any uid maps to -1.
 */
public final class EmptyTimeline extends Timeline {
  @Override
  public final int getIndexOfPeriod(Object obj) {
    return -1;
  }

  @Override
  public final Period getPeriod(int i, Period period, boolean z) {
    throw new IndexOutOfBoundsException();
  }

  @Override
  public final int getPeriodCount() {
    return 0;
  }

  @Override
  public final Window2 getWindow(int i, Window2 window, long j) {
    throw new IndexOutOfBoundsException();
  }

  @Override
  public final int getWindowCount() {
    return 0;
  }

  @Override
  public final Object getUid(int i) {
    throw new IndexOutOfBoundsException();
  }
}
