// Stand-in ExoPlayer-shaped type for the playback library: the decoder reported an error with an extra code.
package com.apple.android.music.playback;

public final class DecoderErrorException extends AudioRendererException {
    public final int extraCode;

    public DecoderErrorException(int errorCode, int extraCode, String message) {
        super(errorCode, message + " [" + extraCode + "]");
        this.extraCode = extraCode;
    }
}
