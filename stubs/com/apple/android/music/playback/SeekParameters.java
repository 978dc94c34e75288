// Stand-in ExoPlayer-shaped type for the playback library: how far a seek may move to reach a sync point.
package com.apple.android.music.playback;

public final class SeekParameters {
}
