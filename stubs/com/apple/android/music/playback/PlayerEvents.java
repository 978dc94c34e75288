// Stand-in ExoPlayer-shaped type for the playback library: the player events a playback component handles (MediaPlayerBackend reports to one).
package com.apple.android.music.playback;

public interface PlayerEvents {
    default void updatePlaybackState(int playbackState, boolean playWhenReady) {
    }

    default void onTimelineChanged(PlaybackTimeline timeline, int reason) {
    }

    default void onSeekProcessed() {
    }

    default void onPlayerError(Exception exception) {
    }

    default void onPosition(long positionMs) {
    }

    /** The repeat mode the player was set to (0 off, 1 one, 2 all). */
    default void notifyBufferingUpdate(int repeatMode) {
    }

    /** The shuffle mode the player was set to (0 off, 1 on). */
    default void notifyBufferedPosition(int shuffleMode) {
    }
}
