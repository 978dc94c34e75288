/*
 * Pairs a media item with its playback queue id and a flag for whether it sits in the queue
 * section, so queue entries can be handed out as PlayerQueueItem; all three values are fixed at
 * construction.
 */
package com.apple.android.music.playback;

import com.apple.android.music.playback.model.PlayerMediaItem;
import com.apple.android.music.playback.model.PlayerQueueItem;

public final class QueueItemWrapper implements PlayerQueueItem {
    private final PlayerMediaItem item;
    private final long playbackQueueId;
    private final boolean inQueueSection;

    public QueueItemWrapper(PlayerMediaItem item, long playbackQueueId) {
        // Items made through this constructor count as outside the queue section.
        this(item, playbackQueueId, false);
    }

    public QueueItemWrapper(PlayerMediaItem item, long playbackQueueId, boolean inQueueSection) {
        this.item = item;
        this.playbackQueueId = playbackQueueId;
        this.inQueueSection = inQueueSection;
    }

    @Override
    public PlayerMediaItem getItem() {
        return item;
    }

    @Override
    public long getPlaybackQueueId() {
        return playbackQueueId;
    }

    @Override
    public boolean isInQueueSection() {
        return inQueueSection;
    }
}
