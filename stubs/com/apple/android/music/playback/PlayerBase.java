// Stand-in ExoPlayer-shaped type for the playback library: a player that is set up once off the main thread with initialize().
package com.apple.android.music.playback;

public interface PlayerBase {
    void initialize();
}
