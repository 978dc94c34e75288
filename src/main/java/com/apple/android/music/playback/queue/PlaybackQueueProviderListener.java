package com.apple.android.music.playback.queue;

/**
 * What a provider reports its loading to: the queue manager.
 */
public interface PlaybackQueueProviderListener extends PlaybackQueueListener {
}
