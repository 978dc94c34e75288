// Stand-in ExoPlayer-shaped type for the playback library: told about a renderer's events; a listener overrides those it wants.
package com.apple.android.music.playback;

public interface RendererListener {
    default void onAudioSinkError(int what, int message) {
    }

    default void onDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
    }

    default void onFirstDecode() {
    }

    default void onInputFormatChanged(Long timeUs, Format format) {
    }

    default void onRenderedFirstFrame() {
    }
}
