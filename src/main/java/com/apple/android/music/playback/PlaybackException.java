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

    /**
     * A renderer's failure: the cause, the renderer's index, the format it was playing (may be
     * null) and its support for that format.
     */
    public static PlaybackException create(Exception cause, int rendererIndex, Format format, int formatSupport) {
        PlaybackException exception = new PlaybackException("Renderer " + rendererIndex + " failed, format: "
                + Format.toLogString(format) + ", support: " + formatSupport);
        exception.initCause(cause);
        return exception;
    }
}
