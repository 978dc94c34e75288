// Stand-in ExoPlayer-shaped type for the playback library: receives bandwidth samples.
package com.apple.android.music.playback;

public interface BandwidthListener {
    void onBandwidthSample(int elapsedMs, long bytes, long bitrateEstimate);
}
