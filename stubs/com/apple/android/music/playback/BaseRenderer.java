// Stand-in ExoPlayer-shaped type for the playback library: the base of a renderer: its track type, index in the player, state and the sample stream it
// reads, with the hooks a renderer implements.
package com.apple.android.music.playback;

public abstract class BaseRenderer implements Renderer {
    public final int trackType;
    public int index;
    public int renderState;
    public SampleStream stream;
    public boolean streamReady;
    public long streamOffsetUs;
    public boolean readToEnd;

    public BaseRenderer(int trackType) {
        this.trackType = trackType;
    }

    /** Reads from the stream; buffer times are moved by the stream offset. */
    public final int readSource(FormatHolder formatHolder, DecoderInputBuffer buffer, boolean formatRequired) {
        int result = stream.readData(formatHolder, buffer, formatRequired);
        if (result == -4) {
            if (buffer.hasFlag(4)) readToEnd = true;
            else buffer.timeUs += streamOffsetUs;
        }
        return result;
    }

    /** True once the stream was read to its end. */
    public final boolean hasReadStreamToEnd() {
        return readToEnd;
    }

    public abstract MediaClockProvider getMediaClock();

    public abstract int supportsFormat(Format format);

    public abstract void render(long positionUs, long elapsedRealtimeUs);

    public abstract boolean isReady();

    public abstract boolean isEnded();

    public void setOption(int what, Object value) {
    }

    public void setOutputMode(int outputMode) {
    }

    public void updateStreamOffset(SampleStream stream, long offsetUs) {
    }

    protected void onEnabled(boolean joining) {
    }

    protected void onStreamChanged(Format[] formats, long offsetUs) {
    }

    protected void onPositionReset(long positionUs, boolean joining) {
    }

    protected void onPrepare() {
    }

    protected void onStarted() {
    }

    protected void onStopped() {
    }

    protected void onDisabled() {
    }

    protected void onReset() {
    }
}
