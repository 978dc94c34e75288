/*
 * A queue update whose type its constructor fixes at ITEM_MOVED.
 */
package com.apple.android.music.playback.queue;

public final class PlaybackQueueItemMoved extends PlaybackQueueUpdate {
    public PlaybackQueueItemMoved() {
        super(UpdateType.ITEM_MOVED);
    }
}
