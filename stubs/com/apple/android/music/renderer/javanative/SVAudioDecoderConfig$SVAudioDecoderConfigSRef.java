// Stand-in for the native decoder's shared reference to an SVAudioDecoderConfig (JNI binding),
// made from the bytes before the config buffer's position.
package com.apple.android.music.renderer.javanative;

import java.nio.ByteBuffer;

public class SVAudioDecoderConfig$SVAudioDecoderConfigSRef {
    private SVAudioDecoderConfig config;

    private SVAudioDecoderConfig$SVAudioDecoderConfigSRef(ByteBuffer configData) {
        byte[] cookie = new byte[configData.position()];
        for (int i = 0; i < cookie.length; i++) cookie[i] = configData.get(i);
        config = new SVAudioDecoderConfig(cookie);
    }

    public static SVAudioDecoderConfig$SVAudioDecoderConfigSRef create(int version, ByteBuffer configData) {
        return new SVAudioDecoderConfig$SVAudioDecoderConfigSRef(configData);
    }

    public static SVAudioDecoderConfig$SVAudioDecoderConfigSRef create(ByteBuffer configData, int offset, int flags) {
        return new SVAudioDecoderConfig$SVAudioDecoderConfigSRef(configData);
    }

    public SVAudioDecoderConfig get() {
        return config;
    }

    public void deallocate() {
        config = null;
    }
}
