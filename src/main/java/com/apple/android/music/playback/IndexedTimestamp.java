/*
 * Immutable pairing of an int index with a long timestamp.
 */
package com.apple.android.music.playback;

public final class IndexedTimestamp {
    public final int index;

    public final long timestamp;

    public IndexedTimestamp(int index, long timestamp) {
        this.index = index;
        this.timestamp = timestamp;
    }
}
