package com.apple.android.music.playback;

/**
 * The cause a PlaybackException carries.
 */
public class PlaybackFailure extends Exception {
    public PlaybackFailure(String message) {
        super(message);
    }
}
