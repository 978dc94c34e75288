package com.apple.android.music.playback;

import java.util.HashMap;

/**
 * Repeat mode of the queue to the repeat-play-mode reported with an item: 0 off, 1 one, 2 all.
 */
public final class RepeatPlayModeMap extends HashMap<Integer, Integer> {
    public RepeatPlayModeMap() {
        put(0, 0);
        put(1, 1);
        put(2, 2);
    }
}
