package com.apple.android.music.playback;

/**
 * A DRM failure with the error code of the key system and of the component that raised it.
 */
public class DrmException extends Exception {
    public final int errorCode;
    public final int componentErrorCode;

    public DrmException(String message, int errorCode, int componentErrorCode) {
        super(message);
        this.errorCode = errorCode;
        this.componentErrorCode = componentErrorCode;
    }
}
