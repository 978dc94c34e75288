// Stand-in ExoPlayer-shaped type for the playback library: the sample metadata an extractor fills.
package com.apple.android.music.playback;

public final class SampleHolder {
}
