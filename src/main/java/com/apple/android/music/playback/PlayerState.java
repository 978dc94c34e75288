/*
 * Mutable record of queue index, current and next item formats, and position in milliseconds.
 */
package com.apple.android.music.playback;

public final class PlayerState {
    public int queueIndex;

    public Format currentItem;

    public Format nextItem;

    public long positionMs;
}
