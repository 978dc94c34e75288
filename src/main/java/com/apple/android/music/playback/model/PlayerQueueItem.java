package com.apple.android.music.playback.model;

/**
 * An entry of the queue: the media item and its queue id. Items added to play next are in the
 * queue section.
 */
public interface PlayerQueueItem {
    PlayerMediaItem getItem();

    long getPlaybackQueueId();

    boolean isInQueueSection();
}
