// Stand-in ExoPlayer-shaped type for the playback library: wraps a period's sample stream for one asset; samples before the start position it
// was made at are marked decode-only.
package com.apple.android.music.playback;

public final class ClippedSampleStream implements SampleStream {
    public final SampleStream stream;
    public final AssetInfo asset;
    public final long startUs;

    public ClippedSampleStream(SampleStream stream, AssetInfo asset, long startUs) {
        this.stream = stream;
        this.asset = asset;
        this.startUs = startUs;
    }

    @Override
    public boolean isReady() {
        return stream.isReady();
    }

    @Override
    public int readData(FormatHolder formatHolder, DecoderInputBuffer buffer, boolean formatRequired) {
        int result = stream.readData(formatHolder, buffer, formatRequired);
        if (result == -4 && !buffer.hasFlag(4) && buffer.timeUs < startUs) buffer.flags |= Integer.MIN_VALUE;
        return result;
    }

    @Override
    public long getBufferedPositionUs() {
        return stream.getBufferedPositionUs();
    }
}
