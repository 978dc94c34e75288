package com.apple.android.music.playback;

/** Hears the playback core's skips between queue items. */
public interface PlaybackDataListener {
    default void onSkip(int offset) {}
}
