// Stand-in ExoPlayer-shaped type for the playback library: the clock the player and its media periods read elapsed real time from.
package com.apple.android.music.playback;

public interface TimeSource extends ClockSource2 {
}
