package com.apple.android.music.playback.queue;

/**
 * What the queue fills in for a PlaybackQueueItemsAdded: insertion mode, container (playback)
 * type, first item's type, notification protocol, offset and count of the added items.
 */
public final class ItemsAddedParams {
    public int mode;
    public int type;
    public int itemType;
    public int updateProtocol;
    public int offset;
    public int itemCount;
}
