package com.apple.android.music.playback;

import android.os.Handler;
import android.os.Looper;

/**
 * The playback queue as the player's media source. Preparing it attaches it and releasing it detaches it; each period
 * is a request for one queue item (the period's uid is the item's queue id), and dispatchEvent hands the player a new
 * timeline on the thread that prepared the source.
 */
public abstract class AbstractQueueListener implements MediaSource {
    private SourceInfoListener sourceInfoListener;
    private Handler sourceHandler;

    @Override
    public final void prepareSource(SourceInfoListener listener, TransferListener transferListener) {
        sourceInfoListener = listener;
        sourceHandler = new Handler(Looper.myLooper());
        onAttach(transferListener);
    }

    @Override
    public final MediaPeriod createPeriod(MediaPeriodId id, TimeSource timeSource, long startPositionMs) {
        return createRequest(id, timeSource, startPositionMs);
    }

    @Override
    public final void releasePeriod(MediaPeriod period) {
        releaseRequest(period);
    }

    /** Timelines not yet handed over are dropped. */
    @Override
    public final void releaseSource() {
        if (sourceHandler != null) {
            sourceHandler.removeCallbacksAndMessages(null);
        }
        sourceInfoListener = null;
        onDetach();
    }

    public final void dispatchEvent(Timeline timeline) {
        final SourceInfoListener listener = sourceInfoListener;
        if (sourceHandler != null && listener != null) {
            sourceHandler.post(() -> listener.onSourceInfoRefreshed(this, timeline));
        }
    }

    public abstract void onAttach(TransferListener transferListener);

    public abstract void onDetach();

    public abstract void enableSources();

    public abstract void disableSources();

    public abstract void checkErrors();

    public abstract MediaPeriod createRequest(MediaPeriodId periodId, TimeSource options, long seekPositionMs);

    public abstract void releaseRequest(MediaPeriod request);
}
