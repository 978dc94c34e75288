package com.apple.android.music.playback;

/**
 * Told to the queue's listeners when no playable item is left.
 */
public final class QueueEmptyEvent extends Exception {
    public QueueEmptyEvent() {
        super("No playable item in the queue");
    }
}
