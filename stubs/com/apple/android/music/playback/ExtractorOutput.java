// Stand-in ExoPlayer-shaped type for the playback library: receives what an extractor finds.
package com.apple.android.music.playback;

public interface ExtractorOutput {
}
