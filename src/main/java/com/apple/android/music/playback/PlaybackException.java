package com.apple.android.music.playback;

/**
 * Built either from a PlaybackFailure, passed as the cause, or from a plain message.
 */
public final class PlaybackException extends Exception {

    public PlaybackException(PlaybackFailure failure) {
        super(failure);
    }

    public PlaybackException(String message) {
        super(message);
    }
}
