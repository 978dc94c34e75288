package com.apple.android.music.playback;

/**
 * Settings shared by the native audio decoders of the SharedPool.
 */
public final class DecoderConfig {
}
