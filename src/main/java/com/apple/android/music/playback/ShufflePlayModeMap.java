package com.apple.android.music.playback;

import java.util.HashMap;

/**
 * Shuffle mode of the queue to the shuffle-play-mode reported with an item: 0 off, 1 on.
 */
public final class ShufflePlayModeMap extends HashMap<Integer, Integer> {
    public ShufflePlayModeMap() {
        put(0, 0);
        put(1, 1);
    }
}
