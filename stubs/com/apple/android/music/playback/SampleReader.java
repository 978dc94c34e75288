// Stand-in ExoPlayer-shaped type for the playback library: reads the samples of one stream.
package com.apple.android.music.playback;

public interface SampleReader {
}
