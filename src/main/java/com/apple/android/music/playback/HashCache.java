/*
 * Holds one process-wide raw HashMap, shared through the class, that starts empty.
 */
package com.apple.android.music.playback;

import java.util.HashMap;

@SuppressWarnings("unchecked")
public abstract class HashCache {
    public static final HashMap cache = new HashMap(0);
}
