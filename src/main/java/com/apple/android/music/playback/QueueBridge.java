package com.apple.android.music.playback;

import com.apple.android.music.playback.queue.PlaybackQueueListener;

/**
 * Registered on the playback controller: passes the player's position to the queue item manager. The manager hears the
 * queue itself, so nothing is passed to queueListener.
 */
public final class QueueBridge implements PlaybackEventListener {
    private final PlayerEvents playerEvents;

    public QueueBridge(PlayerEvents playerEvents, PlaybackQueueListener queueListener) {
        this.playerEvents = playerEvents;
    }

    @Override
    public void onPlayerStateUpdate(int queueIndex, long positionMs, Format currentItem, Format nextItem) {
        playerEvents.onPosition(positionMs);
    }
}
