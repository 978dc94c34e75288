/*
 * A MediaPeriod the player can hold but never play: it has no tracks, never reports prepared, and
 * fails only when asked for its prepare error.
 */
package com.apple.android.music.playback;

import java.io.IOException;

/** The request for a period with no queue item behind it (index -1 when its uid is not a queue id): it never prepares and fails. */
public final class ErrorRequest implements MediaPeriod {
    private final int index;

    public ErrorRequest(int index) {
        this.index = index;
    }

    /**
     * The callback is dropped, so the failure surfaces only through maybeThrowPrepareError.
     */
    @Override
    public void prepare(MediaPeriodCallback callback, long positionUs) {
    }

    @Override
    public void maybeThrowPrepareError() throws IOException {
        // Thrown on every call; index serves only the message.
        throw new IOException("No queue item at index " + index);
    }

    @Override
    public TrackGroupArray getTrackGroups() {
        return new TrackGroupArray();
    }

    @Override
    public long selectTracks(TrackSelection[] selections, boolean[] mayRetainStreamFlags, SampleStream[] streams,
                             boolean[] streamResetFlags, long positionUs) {
        // With no tracks, selections and streams are left as they are and the position comes back
        // unchanged.
        return positionUs;
    }

    @Override
    public void discardBuffer(long positionUs, boolean toKeyframe) {
    }

    @Override
    public long seekToUs(long positionUs) {
        return positionUs;
    }

    @Override
    public long seekToUsWithParams(long positionUs, SeekParameters params) {
        return positionUs;
    }

    @Override
    public long getLoadingPositionUs() {
        return 0;
    }

    @Override
    public long getBufferedPositionUs() {
        // Long.MIN_VALUE here and in getNextLoadPositionUs reports nothing buffered and nothing
        // more to load.
        return Long.MIN_VALUE;
    }

    @Override
    public long getNextLoadPositionUs() {
        return Long.MIN_VALUE;
    }

    @Override
    public boolean continueLoading(long positionUs) {
        return false;
    }

    @Override
    public void reevaluateBuffer(long positionUs) {
    }

    @Override
    public boolean isLoading() {
        return false;
    }
}
