// Stand-in ExoPlayer-shaped type for the playback library: renders one kind of track.
package com.apple.android.music.playback;

public interface Renderer {
}
