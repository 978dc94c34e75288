package com.apple.android.music.playback.queue;

/**
 * Class used to notify queue updates to the clients.
 */
public class PlaybackQueueUpdate {
    /**
     * Update type definitions.
     */
    public enum UpdateType {
        /**
         * Indicates notification about updates in items.
         */
        ITEMS_UPDATED,
        /**
         * Indicates notification about added items to the queue.
         */
        ITEMS_ADDED,
        /**
         * Indicates notification about moved items in the queue.
         */
        ITEM_MOVED,
        /**
         * Indicates notification about removed items in the queue.
         */
        ITEM_REMOVED,
        /**
         * Indicates notification about changed audio quality of items in the queue.
         */
        ITEM_AUDIO_QUALITY_CHANGED
    }

    private final UpdateType updateType;

    private boolean shuffleModeChanged;

    private boolean contentRestrictionsChanged;

    public boolean isShuffleModeChanged() {
        return shuffleModeChanged;
    }

    public void setShuffleModeChanged(boolean shuffleModeChanged) {
        this.shuffleModeChanged = shuffleModeChanged;
    }

    public UpdateType updateType() {
        return updateType;
    }

    /**
     * Both change flags start false. The update type cannot change after construction.
     */
    public PlaybackQueueUpdate(final UpdateType updateType) {
        this.updateType = updateType;
        shuffleModeChanged = false;
        contentRestrictionsChanged = false;
    }

    /**
     * With no argument, the update reports ITEMS_UPDATED.
     */
    public PlaybackQueueUpdate() {
        this(UpdateType.ITEMS_UPDATED);
    }

    /**
     * Plain updates have no insertion type and report 0. PlaybackQueueItemsAdded overrides this.
     */
    public int getInsertionType() {
        return 0;
    }
}
