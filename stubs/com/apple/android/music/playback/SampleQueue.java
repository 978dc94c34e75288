// Stand-in ExoPlayer-shaped type for the playback library: the queue of samples bound to a slot.
package com.apple.android.music.playback;

public final class SampleQueue {
}
