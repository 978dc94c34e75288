// Stand-in ExoPlayer-shaped type for the playback library: sends a renderer's events to its listener on the listener's handler.
package com.apple.android.music.playback;

import android.os.Handler;

public final class EventDispatcher {
    private final Handler handler;
    private final RendererListener listener;

    public EventDispatcher(Handler handler, RendererListener listener) {
        this.handler = listener == null ? null : handler;
        this.listener = listener;
    }

    private void post(Runnable event) {
        if (handler != null) handler.post(event);
    }

    public void onAudioSinkError(int what, int message) {
        post(() -> listener.onAudioSinkError(what, message));
    }

    public void onDecoderInit(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        post(() -> listener.onDecoderInitialized(decoderName, initializedTimestampMs, initializationDurationMs));
    }

    public void onFirstDecode() {
        post(listener::onFirstDecode);
    }

    public void onInputFormatChanged(Long timeUs, Format format) {
        post(() -> listener.onInputFormatChanged(timeUs, format));
    }

    public void onRenderedFirstFrame() {
        post(listener::onRenderedFirstFrame);
    }
}
