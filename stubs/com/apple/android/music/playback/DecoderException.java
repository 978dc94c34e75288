// Stand-in ExoPlayer-shaped type for the playback library: a decoder failed.
package com.apple.android.music.playback;

public class DecoderException extends RuntimeException {
    public DecoderException(String message) {
        super(message);
    }
}
