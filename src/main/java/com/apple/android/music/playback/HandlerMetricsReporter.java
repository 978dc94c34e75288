package com.apple.android.music.playback;

import android.os.Handler;

import java.lang.ref.WeakReference;

/**
 * A metrics reporter that posts each report to a handler it holds weakly (also named
 * HandlerHolder).
 */
public final class HandlerMetricsReporter implements MetricsReporter {
    public final WeakReference<Handler> handlerRef;

    public HandlerMetricsReporter(Handler handler) {
        this.handlerRef = new WeakReference<>(handler);
    }
}
