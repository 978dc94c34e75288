// Stand-in ExoPlayer-shaped type for the playback library: writing to the AudioTrack failed.
package com.apple.android.music.playback;

public final class AudioSinkWriteException extends Exception {
    public final int errorCode;

    public AudioSinkWriteException(int errorCode) {
        super("AudioTrack write failed: " + errorCode);
        this.errorCode = errorCode;
    }
}
