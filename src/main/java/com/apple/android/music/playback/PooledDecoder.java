package com.apple.android.music.playback;

/**
 * A decoder kept ready in the SharedPool.
 */
public final class PooledDecoder {
    public DecoderWrapper wrapper;

    public PooledDecoder(DecoderConfig config) {
        wrapper = new DecoderWrapper(-1);
        wrapper.configure(config);
    }

    public void shutdown() {
        if (wrapper != null && wrapper.decoder != null) wrapper.decoder.stop();
    }

    public void recycle() {
        if (wrapper != null && wrapper.decoder != null) wrapper.decoder.reset();
        wrapper = null;
    }
}
