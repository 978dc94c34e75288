// Stand-in ExoPlayer-shaped type for the playback library: told about a renderer's events.
package com.apple.android.music.playback;

public interface RendererListener {
}
