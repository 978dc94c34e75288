package com.apple.android.music.playback.queue;

import com.apple.android.music.playback.model.PlayerQueueItem;

/**
 * Hears about the queue: its changes, errors and modes. Every callback does nothing unless
 * overridden. The queue manager passes itself to its providers as this type, and the base
 * provider casts it back to PlaybackQueueManagerImpl.
 */
public interface PlaybackQueueListener {
    default void onPrepareForChange(PlaybackQueueManager queue) {
    }

    default void onQueueChanged(PlaybackQueueManager queue, PlaybackQueueUpdate update) {
    }

    default void onItemsAdded(PlaybackQueueItemsAdded items) {
    }

    default void onItemMovedFromIndex(int index) {
    }

    default void onItemRemovedAtIndex(int index) {
    }

    default void onApplyUpdateToAllAtomics(PlaybackQueueManager queue) {
    }

    default void onReplaceCurrentItem(PlaybackQueueManager queue, PlayerQueueItem item) {
    }

    default void onError(Exception error) {
    }

    default void onErrorRestoringFromDatabase(Exception error) {
    }

    default void onStateChanged(QueueState state) {
    }

    default void onPlaybackModesDynamicallyChang(PlaybackModeContainer modes) {
    }
}
