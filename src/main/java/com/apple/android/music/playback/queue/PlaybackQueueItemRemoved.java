/*
 * A queue update whose type its constructor fixes at ITEM_REMOVED.
 */
package com.apple.android.music.playback.queue;

public final class PlaybackQueueItemRemoved extends PlaybackQueueUpdate {
    public PlaybackQueueItemRemoved() {
        super(UpdateType.ITEM_REMOVED);
    }
}
