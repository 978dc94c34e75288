package com.apple.android.music.playback;

/**
 * A decoder failure the renderer did not expect, with a description of the formats and
 * encryption involved.
 */
public final class UnexpectedDecoderException extends Exception {
    public UnexpectedDecoderException(String message) {
        super(message);
    }
}
