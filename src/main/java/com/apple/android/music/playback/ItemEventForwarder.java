package com.apple.android.music.playback;

/** Forwards the refreshes of one queue item (itemId) to its queue item manager, which gives the player a new timeline of the queue. */
public final class ItemEventForwarder {
    private final QueueItemManager manager;

    public ItemEventForwarder(QueueItemManager manager, long itemId) {
        this.manager = manager;
    }

    public void forward() {
        manager.onApplyUpdateToAllAtomics(manager.queueManager);
    }
}
