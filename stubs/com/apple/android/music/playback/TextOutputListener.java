// Stand-in ExoPlayer-shaped type for the playback library: told about text output (the playback component is one).
package com.apple.android.music.playback;

public interface TextOutputListener {
}
