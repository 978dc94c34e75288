/*
 * Holds the state shared by extractors that read samples from a DataReader. Subclasses implement
 * position and sample reading, and this base keeps the timing, end-of-stream, count and holder
 * fields.
 */
package com.apple.android.music.playback;

public abstract class ProgressiveExtractor {

  public final SampleBuffer buffer = new SampleBuffer();
  public ExtractorOutput output;
  public SeekMap seekMap;
  public SampleStreamOutput sampleStream;
  public long durationUs;

  public long timestampUs;
  public boolean sawEos;
  public boolean released;
  public int sampleCount;
  public long positionStartUs;
  public long lastPosition;

  public int state;
  public SampleHolder holder;

  public void setTimestampUs(long timestampUs) {
    this.timestampUs = timestampUs;
  }

  public abstract long readPosition(DataReader dataReader);

  public abstract boolean readSample(DataReader dataReader, long formatId, SampleHolder sampleHolder)
      throws ParserException;

  /**
   * A full reset creates a new SampleHolder, clears lastPosition and returns to state 0, while a
   * partial reset only moves to state 1. Both clear the start position to -1 and the timestamp to
   * 0.
   */
  public void reset(boolean resetHolder) {
    if (resetHolder) {
      this.holder = new SampleHolder();
      this.lastPosition = 0L;
      this.state = 0;
    } else {
      this.state = 1;
    }
    this.positionStartUs = -1L;
    this.timestampUs = 0L;
  }
}
