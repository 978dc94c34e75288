/*
 * Wraps a DecoderWrapper that is configured once, when the pool entry is built. create builds
 * music audio renderers from the wrapper's index and the stored config. shutdown stops the
 * decoder, while recycle resets it and drops the wrapper. After recycle the wrapper is null, so
 * create must not be called again.
 */
package com.apple.android.music.playback;

import android.content.Context;
import android.media.AudioAttributes;
import android.os.Handler;

/**
 * A decoder kept ready in the SharedPool.
 */
public final class PooledDecoder {
    public DecoderWrapper wrapper;
    public final DecoderConfig config;

    public PooledDecoder(DecoderConfig config) {
        this.config = config;
        wrapper = new DecoderWrapper(-1);
        wrapper.configure(config);
    }

    /** An audio renderer for music, decoding with this decoder's config. */
    public AudioPlaybackRenderer create(Handler handler, RendererListener listener, Context context) {
        AudioAttributes attributes = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        // Every renderer built from this entry uses the same wrapper index and config.
        return new AudioPlaybackRenderer(wrapper.index, config, new AudioSinkConfig(attributes), 0, handler, listener);
    }

    public void shutdown() {
        // Stopping keeps the wrapper, unlike recycle.
        if (wrapper != null && wrapper.decoder != null) wrapper.decoder.stop();
    }

    public void recycle() {
        if (wrapper != null && wrapper.decoder != null) wrapper.decoder.reset();
        // Dropping the wrapper makes a second recycle or shutdown call do nothing.
        wrapper = null;
    }
}
