// Stand-in ExoPlayer-shaped type for the playback library: timed-text cues by event time.
package com.apple.android.music.playback;

import java.util.List;

public interface CueProvider {
    int getNextIndex(long timeUs);

    int getEventCount();

    long getEventTimeUs(int index);

    List getCues(long timeUs);
}
