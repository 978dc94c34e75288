// Stand-in ExoPlayer-shaped type for the playback library: told about video events (the playback component is one).
package com.apple.android.music.playback;

public interface VideoEventListener {
}
