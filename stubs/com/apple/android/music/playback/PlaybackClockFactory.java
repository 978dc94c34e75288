// Stand-in ExoPlayer-shaped type for the playback library: creates the player's PlaybackClock.
package com.apple.android.music.playback;

public final class PlaybackClockFactory {
    private PlaybackClockFactory() {
    }

    public static PlaybackClock create() {
        return new PlaybackClock();
    }
}
