// Stand-in ExoPlayer-shaped type for the playback library: how often a hls load is retried after an error before it fails.
package com.apple.android.music.playback;

public final class HlsLoadErrorPolicy {
    public int minimumRetryCount = 3;
}
