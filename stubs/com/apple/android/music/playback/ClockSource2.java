// Stand-in ExoPlayer-shaped type for the playback library: a clock giving elapsed real time in milliseconds.
package com.apple.android.music.playback;

public interface ClockSource2 {
    long elapsedRealtime();
}
