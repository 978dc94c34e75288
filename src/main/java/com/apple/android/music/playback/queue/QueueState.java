/*
 * Reports whether the queue is enabled; PlaybackQueueState provides the flag.
 */
package com.apple.android.music.playback.queue;

public interface QueueState {
    boolean isEnabled();
}
