/*
 * Immutable ITEMS_ADDED update. All of its values are copied once from ItemsAddedParams. It
 * overrides getInsertionType, which returns 0 in the base class, to return the stored mode.
 */
package com.apple.android.music.playback.queue;

/**
 * Class used to notify clients that items are added to the queue.
 */
public class PlaybackQueueItemsAdded extends PlaybackQueueUpdate {
    /**
     * Copied from ItemsAddedParams.mode.
     */
    private final int insertionType;
    /**
     * Index in queue where items are added.
     */
    private final int index;
    /**
     * Number of items added.
     */
    private final int numOfItems;

    /**
     * Copied from ItemsAddedParams.type.
     */
    private final int containerType;

    private final int itemType;

    /**
     * Copied from ItemsAddedParams.updateProtocol, the provider's update protocol.
     */
    private final int insertionNotificationMode;

    public int getContainerType() {
        return containerType;
    }

    public int getIndex() {
        return index;
    }

    public int getInsertionNotificationMode(){
        return insertionNotificationMode;
    }

    @Override
    public int getInsertionType(){
        return insertionType;
    }

    public int getItemType() {
        return itemType;
    }

    public int getNumOfItems() {
        return numOfItems;
    }

    /**
     * The update type is always ITEMS_ADDED; offset becomes index and itemCount becomes
     * numOfItems.
     */
    public PlaybackQueueItemsAdded(ItemsAddedParams itemsAddedParams) {
        super(PlaybackQueueUpdate.UpdateType.ITEMS_ADDED);
        this.insertionType = itemsAddedParams.mode;
        this.containerType = itemsAddedParams.type;
        this.itemType = itemsAddedParams.itemType;
        this.index = itemsAddedParams.offset;
        this.numOfItems = itemsAddedParams.itemCount;
        this.insertionNotificationMode = itemsAddedParams.updateProtocol;
    }


}
