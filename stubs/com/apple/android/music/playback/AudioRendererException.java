// Stand-in ExoPlayer-shaped type for the playback library: the audio renderer's decoder reported an error code.
package com.apple.android.music.playback;

public class AudioRendererException extends Exception {
    public final int errorCode;

    public AudioRendererException(int errorCode, String message) {
        super(message + " (" + errorCode + ")");
        this.errorCode = errorCode;
    }
}
