/*
 * Declares the playback queue a player drives: listeners, the current and start index, item lookup
 * by index or queue id, the repeat, shuffle and continuous playback modes, and the queue's
 * database and lifecycle calls such as restoreState and release.
 */
package com.apple.android.music.playback.queue;

import android.database.sqlite.SQLiteDatabase;

import com.apple.android.music.playback.model.PlayerQueueItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The playback queue: its items in play order, the current index and the play modes.
 */
public interface PlaybackQueueManager {
    void addListener(PlaybackQueueListener listener);

    void removeListener(PlaybackQueueListener listener);

    int getCurrentIndex();

    void setCurrentIndex(int index);

    int getStartIndex();

    int getNextPlaybackIndex(int index);

    int getItemCount();

    int getRepeatableItemCount();

    PlayerQueueItem getItemAtIndex(int index);

    long getItemIdAtIndex(int index);

    int getIndexOfItemId(long id);

    int getIndexOfRemappedItemId(long id);

    boolean isPlayableAtIndex(int index);

    String getTitleAtIndex(int index);

    List<PlayerQueueItem> getUpcomingItems();

    boolean canEdit();

    int getRepeatMode();

    int getShuffleMode();

    /**
     * Shuffle counts as on only for mode 1; any other value, 0 included, reads as off.
     */
    default boolean isShuffleEnabled() {
        return getShuffleMode() == 1;
    }

    int getContinuousPlaybackMode();

    UUID getQueueUUID();

    SQLiteDatabase getDatabase();

    void updateCurrentProviderItems(ArrayList<?> items);

    void requestCurrentIndexReset();

    void setItemsMaxCount(int maxCount);

    void restoreState();

    void release();
}
