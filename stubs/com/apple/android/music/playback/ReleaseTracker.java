// Stand-in ExoPlayer-shaped type for the playback library: the names of the player modules registered in this process.
package com.apple.android.music.playback;

import java.util.HashSet;

public final class ReleaseTracker {
    public static final HashSet<String> registeredModules = new HashSet<>();

    private ReleaseTracker() {
    }
}
