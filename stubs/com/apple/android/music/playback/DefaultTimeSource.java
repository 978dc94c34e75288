// Stand-in ExoPlayer-shaped type for the playback library: the TimeSource backed by the system clock.
package com.apple.android.music.playback;

import android.os.SystemClock;

public final class DefaultTimeSource implements TimeSource {
    public static final DefaultTimeSource instance = new DefaultTimeSource();

    @Override
    public long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }
}
