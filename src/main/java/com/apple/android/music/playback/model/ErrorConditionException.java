package com.apple.android.music.playback.model;

import java.io.IOException;

/**
 * A failure the API reported, with its condition code (2034 token, 3063 subscription, 0 other).
 */
public class ErrorConditionException extends IOException {
    public final int code;
    /** A failure that is not reported as play activity. */
    public boolean silent;

    public ErrorConditionException(String message, int code) {
        super(message);
        this.code = code;
    }
}
