// Stand-in ExoPlayer-shaped type for the playback library: the preload and release steps of a media period beyond MediaPeriod.
package com.apple.android.music.playback;

public interface PeriodLifecycle {
    void resetPendingRelease();

    void release();

    void enablePreload();

    boolean isPlaybackAsset();

    void notifyLoadingAllowed(boolean allowed);
}
