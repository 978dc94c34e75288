// Stand-in ExoPlayer-shaped type for the playback library: a constant-bitrate seek map over a stream's data.
package com.apple.android.music.playback;

public abstract class SeekMapBase {
    public final int bitrate;
    public final int frameSize;
    public final long dataStartPosition;
    public final long dataSize;

    public SeekMapBase(int bitrate, int frameSize, long dataStartPosition, long dataSize) {
        this.bitrate = bitrate;
        this.frameSize = frameSize;
        this.dataStartPosition = dataStartPosition;
        this.dataSize = dataSize;
    }

    public static long getPositionAtTime(int bitrate, long timeUs, long dataStart) {
        return dataStart + Math.max(0, timeUs) * bitrate / 8000000L;
    }
}
