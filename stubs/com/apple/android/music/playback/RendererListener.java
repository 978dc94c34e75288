// Stand-in ExoPlayer-shaped type for the playback library: told about a renderer's events.
package com.apple.android.music.playback;

public interface RendererListener {
    void onAudioSinkError(int what, int message);

    void onDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs);

    void onFirstDecode();

    void onInputFormatChanged(Long timeUs, Format format);

    void onRenderedFirstFrame();
}
