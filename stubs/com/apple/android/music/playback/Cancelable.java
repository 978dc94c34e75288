// Stand-in ExoPlayer-shaped type for the playback library: a load that can be cancelled.
package com.apple.android.music.playback;

public interface Cancelable {
    void cancel();
}
