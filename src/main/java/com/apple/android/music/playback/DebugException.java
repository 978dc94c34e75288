package com.apple.android.music.playback;

/**
 * Carries a diagnostic message with the stack it was made at.
 */
public final class DebugException extends Exception {
    public DebugException(String message) {
        super(message);
    }
}
