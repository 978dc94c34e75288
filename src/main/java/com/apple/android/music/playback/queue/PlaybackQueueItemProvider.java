/*
 * Contract for one source of queue items. Implementations can be saved both as Externalizable and
 * as Parcelable. The queue starts a provider with its manager, player context, executor, handler
 * and listener, then reads its items by index, its modes and its titles, fills player metadata per
 * item, and stops it when done.
 */
package com.apple.android.music.playback.queue;

import android.os.Handler;
import android.os.Parcelable;

import com.apple.android.music.playback.MediaItemMetadata;
import com.apple.android.music.playback.model.PlayerMediaItem;
import com.apple.android.music.playback.player.MediaPlayerContext;

import java.io.Externalizable;
import java.util.List;
import java.util.concurrent.ExecutorService;

public interface PlaybackQueueItemProvider extends Externalizable, Parcelable {

    int getStartIndex();
    /**
     * Stores the provider's position in the queue.
     */
    void setPosition(int idx);
    int getPosition();
    void setStartIndex(int idx);
    void setAutoAdvance(boolean autoAdvance);
    void incrementPlayCount();
    String getTitle();
    String getPlaybackStoreId();
    boolean isSeekable();

    int getTotalItems();

    int getCurrentIndex();

    void setItems(List items);

    void setCurrentIndex(int idx);

    int getShuffleMode();

    void setShuffleMode(int mode);

    int getPlaybackType();
    boolean isLoading();

    /**
     * Source of the item that fillPlayerItem reads to build player metadata.
     */
    PlayerMediaItem getItemAtIndex(int idx);
    int getPlaybackMode();
    void start(final PlaybackQueueManager queueManager,final MediaPlayerContext playerContext,
               final ExecutorService executor,  final Handler handler, final PlaybackQueueListener listener);
    QueueState getQueueState();

    String getSourceId();

    int getItemCount();

    boolean isIndexValid(int idx);

    void fillPlayerItem(MediaItemMetadata playerItem, int idx);

    /** discard: the queue drops the provider, rather than only stopping it. */
    void stop(boolean discard);

    boolean isContentRestricted();

    boolean isEditable();

    boolean acceptsMode(int mode);

    /** -1 leaves the shuffle mode to the queue. */
    int getPreferredShuffleMode();

    String getQueueTitle();

    /** 2 reports added items as PlaybackQueueItemsAdded, 0 as a plain update. */
    int getUpdateProtocol();

    void onItemRemoved();

    void onItemMoved();
}
