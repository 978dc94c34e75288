package com.apple.android.music.playback.preferences;

/**
 * Told by {@link MediaPlaybackPreferences} when one of its stored values changes.
 */
public interface PlaybackPreferencesListener {
    void onPlaybackPreferenceChanged(String key);
}
