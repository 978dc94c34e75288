/*
 * Defines the player the app drives: a queue is prepared from an item provider, played with the
 * transport calls, edited by item id and read back through the getters. The can-methods let
 * callers check whether an action is allowed before making the matching call, and changes reach
 * callers through Listener.
 */
package com.apple.android.music.playback.controller;

import com.apple.android.music.playback.configuration.PlaybackStoreConfigurationProxy;
import com.apple.android.music.playback.model.MediaPlayerException;
import com.apple.android.music.playback.model.PlayerQueueItem;
import com.apple.android.music.playback.queue.PlaybackModeContainer;
import com.apple.android.music.playback.queue.PlaybackQueueItemProvider;
import com.apple.android.music.playback.queue.PlaybackQueueItemsAdded;

import java.util.List;

/**
 * The player the app drives: queue preparation, transport, queue edits and the current state.
 * Playback state is 0 stopped, 1 playing, 2 paused; repeat mode 0 off, 1 one, 2 all; shuffle
 * mode 0 off, 1 on.
 */
public interface MediaPlayerController {
    void addListener(Listener listener);

    void removeListener(Listener listener);

    /**
     * The three prepare overloads replace the queue with the provider's items; the shorter ones
     * leave playWhenReady and the number of items to play up to the implementation.
     */
    void prepare(PlaybackQueueItemProvider itemProvider);

    void prepare(PlaybackQueueItemProvider itemProvider, boolean playWhenReady);

    void prepare(PlaybackQueueItemProvider itemProvider, int numberToPlay, boolean playWhenReady);

    /**
     * index gives the queue position where the provider's items are added, instead of replacing
     * the queue as prepare does.
     */
    void addQueueItems(PlaybackQueueItemProvider itemProvider, int index);

    void play();

    void pause();

    void stop();

    void release();

    void seekToPosition(long position);

    void skipToNextItem();

    void skipToPreviousItem();

    /**
     * The queue-edit calls take an item id rather than a queue index, so they keep addressing the
     * same item after earlier entries move.
     */
    void skipToQueueItemWithId(long itemId);

    void removeQueueItemWithId(long itemId);

    /**
     * nextItemId and numberOfItems say where the moved items go and how many items move together.
     */
    void moveQueueItemWithId(long itemId, long nextItemId, int numberOfItems);

    void clearQueueSection();

    void restoreState(boolean restartPlayback, boolean wait);

    /**
     * Takes the repeat codes from the interface comment; check canSetRepeatMode before calling.
     */
    void setRepeatMode(int repeatMode);

    /**
     * Takes the shuffle codes from the interface comment; check canSetShuffleMode before calling.
     */
    void setShuffleMode(int shuffleMode);

    void setRadioLikeState(int radioLikeState);

    /**
     * Each can-method reports whether the action it names is allowed in the current state, so UI
     * controls can be enabled or disabled from these answers.
     */
    boolean canAddToQueueSection();

    boolean canAppendToPlaybackQueue();

    boolean canEditPlaybackQueue();

    boolean canPrependToPlaybackQueue();

    boolean canSeek();

    boolean canSetRadioLikeState();

    boolean canSetRepeatMode();

    boolean canSetShuffleMode();

    boolean canSkipToNextItem();

    boolean canSkipToPreviousItem();

    boolean canSkipToQueueItem();

    boolean isBuffering();

    boolean isLiveStream();

    int getAudioVariant();

    long getBufferedPosition();

    int getCurrentContainerIndex();

    String getCurrentContainerStoreId();

    int getCurrentContainerType();

    PlayerQueueItem getCurrentItem();

    long getCurrentPosition();

    long getDuration();

    /**
     * A position in the list that getQueueItems returns.
     */
    int getPlaybackQueueIndex();

    int getPlaybackQueueItemCount();

    int getPlaybackQueueRepeatableItemCount();

    float getPlaybackRate();

    /**
     * Returns one of the playback state codes 0, 1 or 2 from the interface comment.
     */
    int getPlaybackState();

    PlaybackStoreConfigurationProxy getPlaybackStoreConfiguration();

    List<PlayerQueueItem> getQueueItems();

    int getRepeatMode();

    int getShuffleMode();

    /** Called on the controller's listener handler. */
    interface Listener {
        void onPlayerStateRestored(MediaPlayerController controller);

        /**
         * oldState and newState use the same 0, 1, 2 codes that getPlaybackState returns.
         */
        void onPlaybackStateChanged(MediaPlayerController controller, int oldState, int newState);

        void onPlaybackStateUpdated(MediaPlayerController controller);

        void onBufferingStateChanged(MediaPlayerController controller, boolean buffering);

        void onCurrentItemChanged(MediaPlayerController controller, PlayerQueueItem previous, PlayerQueueItem current);

        void onItemEnded(MediaPlayerController controller, PlayerQueueItem item, long position);

        void onMetadataUpdated(MediaPlayerController controller, PlayerQueueItem item);

        void onPlaybackQueueChanged(MediaPlayerController controller, List<PlayerQueueItem> items);

        void onPlaybackQueueItemsAdded(MediaPlayerController controller, PlaybackQueueItemsAdded itemsAdded);

        void onPlaybackError(MediaPlayerController controller, MediaPlayerException error);

        void onPlaybackModeChanged(MediaPlayerController controller, PlaybackModeContainer mode);

        /**
         * mode uses the repeat codes 0 off, 1 one, 2 all.
         */
        void onPlaybackRepeatModeChanged(MediaPlayerController controller, int mode);

        /**
         * mode uses the shuffle codes 0 off, 1 on.
         */
        void onPlaybackShuffleModeChanged(MediaPlayerController controller, int mode);
    }
}
