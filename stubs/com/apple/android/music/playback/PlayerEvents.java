// Stand-in ExoPlayer-shaped type for the playback library: the player events a playback component handles.
package com.apple.android.music.playback;

public interface PlayerEvents {
}
