// Stand-in ExoPlayer-shaped type for the playback library: the fields of a WAVE format chunk.
package com.apple.android.music.playback;

public final class WavHeader {
    public final int formatType;
    public final int channelCount;
    public final int frameRate;
    public final int blockAlignment;
    public final int bitsPerSample;
    public final byte[] extraData;

    public WavHeader(int formatType, int channelCount, int frameRate, int blockAlignment, int bitsPerSample,
                     byte[] extraData) {
        this.formatType = formatType;
        this.channelCount = channelCount;
        this.frameRate = frameRate;
        this.blockAlignment = blockAlignment;
        this.bitsPerSample = bitsPerSample;
        this.extraData = extraData;
    }
}
