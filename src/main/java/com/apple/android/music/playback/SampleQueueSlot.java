/*
 * Holds a fixed slot index and a SampleQueue that can be assigned later.
 */
package com.apple.android.music.playback;

public final class SampleQueueSlot implements SampleSource {

  public final int index;
  public com.apple.android.music.playback.SampleQueue sampleQueue;

  public SampleQueueSlot(int index) {
    this.index = index;
  }

}
