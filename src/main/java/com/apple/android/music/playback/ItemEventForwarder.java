package com.apple.android.music.playback;

/** Records a refreshed queue item under its queue id and gives the player a new timeline of the queue. */
public final class ItemEventForwarder {
    private final QueueItemManager manager;
    private final long itemId;

    public ItemEventForwarder(QueueItemManager manager, long itemId) {
        this.manager = manager;
        this.itemId = itemId;
    }

    public void forward(ItemController item) {
        manager.itemsById.put(itemId, item);
        manager.onApplyUpdateToAllAtomics(manager.queueManager);
    }
}
