/*
 * Runs a provider's loadItems() on the executor. Any Exception is posted to the provider's handler
 * as message 2, which becomes a providerError call. Errors that are not Exceptions are not caught.
 */
package com.apple.android.music.playback.queue;

/**
 * @hide
 */
public final class LoadTask implements Runnable {
    public final AbstractPlaybackQueueItemProvider provider;

    public LoadTask(AbstractPlaybackQueueItemProvider provider) {
        this.provider = provider;
    }

    @Override
    public final void run() {
        try {
            provider.loadItems();
        } catch (Exception e) {
            int defaultType = AbstractPlaybackQueueItemProvider.DEFAULT_TYPE;
            e.toString();

            provider.handler.obtainMessage(2, e).sendToTarget();
        }

    }
}
