// Stand-in ExoPlayer-shaped type for the playback library: one period of a Timeline.
package com.apple.android.music.playback;

public final class Period {
}
