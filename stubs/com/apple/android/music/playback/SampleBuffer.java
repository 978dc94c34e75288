// Stand-in ExoPlayer-shaped type for the playback library: the buffer of sample bytes an extractor fills.
package com.apple.android.music.playback;

public final class SampleBuffer {
}
