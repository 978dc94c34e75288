package com.apple.android.music.playback.queue;

/**
 * Declares no methods. The base provider casts listeners to PlaybackQueueManagerImpl.
 */
public interface PlaybackQueueListener {

}
