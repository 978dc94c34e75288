/*
 * Holds the reading state for one stream: the format and reader it was built with, a 64-byte
 * scratch buffer created for each instance, and mutable end, offset and write flags.
 */
package com.apple.android.music.playback;

public final class StreamState2 {
    public final TrackFormat format;
    public final SampleReader reader;
    public final ScratchBuffer scratch;
    public boolean endOfStream;
    public long offsetUs;
    public boolean writeEnabled;

    public boolean trackEnded;

    public StreamState2(TrackFormat format, SampleReader reader) {
      this.format = format;
      this.reader = reader;
      this.scratch = new ScratchBuffer(new byte[64]);
    }
}
