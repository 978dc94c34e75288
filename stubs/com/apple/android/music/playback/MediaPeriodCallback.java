// Stand-in ExoPlayer-shaped type for the playback library: told when a media period is prepared or wants to continue loading.
package com.apple.android.music.playback;

public interface MediaPeriodCallback {
    void onPrepared(MediaPeriod source);

    void onContinueLoadingRequested(SequenceableLoader source);
}
