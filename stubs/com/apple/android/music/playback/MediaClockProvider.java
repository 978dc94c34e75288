// Stand-in ExoPlayer-shaped type for the playback library: a renderer that gives the playback clock (position and playback parameters).
package com.apple.android.music.playback;

public interface MediaClockProvider {
    long getPositionUs();

    Timeline getPlaybackParameters();

    void setPlaybackParameters(Timeline parameters);
}
