// Stand-in ExoPlayer-shaped type for the playback library: the player's standalone media clock, used for the position when no renderer gives one.
package com.apple.android.music.playback;

import android.os.SystemClock;

/**
 * Position advances with elapsed real time only while started; stored playback parameters never
 * scale it.
 */
public final class PlaybackClock implements MediaClockProvider {
    private Timeline parameters = Timeline.DEFAULT;
    private boolean started;
    private long baseUs;
    private long baseElapsedMs;

    public void start() {
        if (!started) {
            baseElapsedMs = SystemClock.elapsedRealtime();
            started = true;
        }
    }

    public void stop() {
        if (started) {
            baseUs = getPositionUs();
            started = false;
        }
    }

    public void resetPosition(long positionUs) {
        baseUs = positionUs;
        if (started) baseElapsedMs = SystemClock.elapsedRealtime();
    }

    @Override
    public long getPositionUs() {
        return started ? baseUs + (SystemClock.elapsedRealtime() - baseElapsedMs) * 1000 : baseUs;
    }

    @Override
    public Timeline getPlaybackParameters() {
        return parameters;
    }

    @Override
    public void setPlaybackParameters(Timeline parameters) {
        this.parameters = parameters;
    }
}
