// Stand-in ExoPlayer-shaped type for the playback library: where an extractor writes its samples.
package com.apple.android.music.playback;

public interface SampleStreamOutput {
}
