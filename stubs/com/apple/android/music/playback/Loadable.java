// Stand-in ExoPlayer-shaped type for the playback library: a task that loads data on a loader thread.
package com.apple.android.music.playback;

import java.io.IOException;

public interface Loadable {
    void load() throws IOException, InterruptedException;
}
