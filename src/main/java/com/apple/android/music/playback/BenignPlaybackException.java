package com.apple.android.music.playback;

import com.apple.android.music.playback.queue.PlaybackQueueItemProvider;

/**
 * A provider's items were refused without anything having gone wrong.
 */
public final class BenignPlaybackException extends Exception {
    public final PlaybackQueueItemProvider provider;

    public BenignPlaybackException(PlaybackQueueItemProvider provider) {
        super("Items of " + provider + " not added");
        this.provider = provider;
    }
}
