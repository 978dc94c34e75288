/*
 * QueueState with a public mutable enabled flag that starts false.
 */
package com.apple.android.music.playback.queue;

/**
 * @hide
 */
public final class PlaybackQueueState implements QueueState{
    public boolean enabled = false;

    public final boolean isEnabled() {
        return enabled;
    }
}
