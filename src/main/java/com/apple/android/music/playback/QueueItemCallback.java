package com.apple.android.music.playback;

import java.lang.ref.WeakReference;

/** Holds the playback controller for its queue item manager without keeping it alive. */
public final class QueueItemCallback {
    public final WeakReference<PlaybackController> reference;

    public QueueItemCallback(PlaybackController controller) {
        this.reference = new WeakReference<>(controller);
    }
}
