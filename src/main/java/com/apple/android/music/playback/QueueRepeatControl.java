package com.apple.android.music.playback;

/**
 * A part that follows the queue's repeat and shuffle modes.
 */
public interface QueueRepeatControl {
}
