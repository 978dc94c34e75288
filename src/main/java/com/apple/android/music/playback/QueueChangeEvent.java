package com.apple.android.music.playback;

import com.apple.android.music.playback.queue.PlaybackQueueManager;

import java.util.Map;

/**
 * The player's timeline of the queue as it stood when this was made: one window and period per queue item, whose uid is
 * the item's queue id.
 */
public final class QueueChangeEvent extends Timeline {
    private final long[] itemIds;

    /** The loaded items are not part of the timeline. */
    public QueueChangeEvent(PlaybackQueueManager queue, Map<?, ?> loadedItems) {
        itemIds = new long[queue.getItemCount()];
        for (int i = 0; i < itemIds.length; i++) {
            itemIds[i] = queue.getItemIdAtIndex(i);
        }
    }

    @Override
    public int getIndexOfPeriod(Object uid) {
        for (int i = 0; i < itemIds.length; i++) {
            if (uid instanceof Long && itemIds[i] == (Long) uid) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Period getPeriod(int periodIndex, Period period, boolean setIds) {
        return period;
    }

    @Override
    public int getPeriodCount() {
        return itemIds.length;
    }

    @Override
    public Window2 getWindow(int windowIndex, Window2 window, long defaultPositionProjectionUs) {
        return window;
    }

    @Override
    public int getWindowCount() {
        return itemIds.length;
    }

    @Override
    public Object getUid(int periodIndex) {
        return itemIds[periodIndex];
    }
}
