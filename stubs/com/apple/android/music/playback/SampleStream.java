// Stand-in ExoPlayer-shaped type for the playback library: a stream of samples read by a renderer.
package com.apple.android.music.playback;

public interface SampleStream {
}
