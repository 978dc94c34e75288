// Stand-in for the native decoder's configuration (JNI binding): the codec's magic cookie bytes.
package com.apple.android.music.renderer.javanative;

public class SVAudioDecoderConfig {
    public final byte[] cookie;

    public SVAudioDecoderConfig(byte[] cookie) {
        this.cookie = cookie;
    }
}
