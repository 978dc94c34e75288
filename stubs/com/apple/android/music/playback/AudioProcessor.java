// Stand-in ExoPlayer-shaped type for the playback library: a step that processes PCM before the audio sink writes it.
package com.apple.android.music.playback;

public interface AudioProcessor {
}
