/*
 * Immutable pair of ints; nothing enforces that start is not after end.
 */
package com.apple.android.music.playback;

public final class IntPair {
    public final int start;
    public final int end;

    public IntPair(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
