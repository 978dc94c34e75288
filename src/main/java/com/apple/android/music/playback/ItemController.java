/*
 * Each period from createRequest is handed this controller twice, as the listeners it reports to,
 * so all periods share one listener list and one error field. A source refresh in any period
 * reaches every registered ItemListener. An error from any period makes checkErrors throw. The
 * controller keeps no list of its periods, so whoever calls createRequest must pass each one back
 * to releaseRequest.
 */
package com.apple.android.music.playback;

import com.apple.android.music.playback.model.PlayerMediaItem;

import java.io.IOException;
import java.util.ArrayList;

/**
 * One queue item's source. Each request for the item is a PlaybackAssetMediaPeriod that resolves the item's asset
 * through the request manager and reads it with the data sources of dataSourceConfig. The listeners are told when the
 * controller starts and whenever a period's media source refreshes; an error a period reports is thrown by checkErrors.
 */
public final class ItemController implements AssetPeriodListener, SourceInfoListener {
    private final PlayerMediaItem mediaItem;
    private final PlaybackDataSourceConfig dataSourceConfig;
    private final PlaybackAssetRequestManager requestManager;
    private final PlaybackMetrics metrics;
    private final String providerLabel;
    private final ArrayList<ItemListener> listeners = new ArrayList<>();
    /**
     * Given to every later period, and start replaces the one from the constructor, so periods
     * created before start keep the old one.
     */
    private TransferListener transferListener;
    /**
     * Set by onError and never cleared, with each later error overwriting the last, so checkErrors
     * keeps throwing once any period has failed.
     */
    private IOException error;

    public ItemController(PlayerMediaItem mediaItem, PlaybackDataSourceConfig dataSourceConfig, PlaybackAssetRequestManager requestManager,
                          PlaybackMetrics metrics, String providerLabel, TransferListener transferListener) {
        this.mediaItem = mediaItem;
        this.dataSourceConfig = dataSourceConfig;
        this.requestManager = requestManager;
        this.metrics = metrics;
        this.providerLabel = providerLabel;
        this.transferListener = transferListener;
    }

    /**
     * Registers callback, only once since enable skips duplicates, and tells it of a refresh at
     * once, before any period has refreshed.
     */
    public void start(ItemListener callback, TransferListener transferListener) {
        this.transferListener = transferListener;
        enable(callback);
        callback.onItemRefreshed();
    }

    public void enable(ItemListener listener) {
        // The contains check keeps a listener from being told twice for one refresh.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void disable(ItemListener listener) {
        listeners.remove(listener);
    }

    /**
     * Only drops the listener, the same as disable; no period is released here.
     */
    public void release(ItemListener listener) {
        listeners.remove(listener);
    }

    public MediaPeriod createRequest(MediaPeriodId periodId, TimeSource timeSource, long seekPositionMs) {
        return new PlaybackAssetMediaPeriod(mediaItem, dataSourceConfig, requestManager, this, this, transferListener, periodId,
            timeSource, seekPositionMs, metrics, providerLabel);
    }

    /**
     * A period not made by createRequest fails this cast with ClassCastException.
     */
    public void releaseRequest(MediaPeriod request) {
        ((PlaybackAssetMediaPeriod) request).release();
    }

    public void checkErrors() {
        if (error != null) {
            // Wraps the stored IOException in an unchecked exception, so callers need no throws
            // clause.
            throw new IllegalStateException(error);
        }
    }

    @Override
    public void onSourceInfoRefreshed(MediaSource source, Timeline timeline) {
        // Iterates over a copy, so a listener may enable or disable listeners during its callback
        // without a ConcurrentModificationException.
        for (ItemListener listener : new ArrayList<>(listeners)) {
            listener.onItemRefreshed();
        }
    }

    @Override
    public void onMediaSourceCreated(MediaSource source, SourceInfoListener sourceInfoListener) {
    }

    @Override
    public void onPrepared(MediaPeriod period) {
    }

    @Override
    public void onError(IOException error) {
        this.error = error;
    }
}
