// Stand-in ExoPlayer-shaped type for the playback library: a slot a sample queue is bound to.
package com.apple.android.music.playback;

public interface SampleSource {
}
