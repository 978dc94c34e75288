// Stand-in ExoPlayer-shaped type for the playback library: media that is prepared once and then gives the periods the player reads.
package com.apple.android.music.playback;

public interface MediaSource {
    void prepareSource(SourceInfoListener listener, TransferListener transferListener);

    MediaPeriod createPeriod(MediaPeriodId id, TimeSource timeSource, long startPositionMs);

    void releasePeriod(MediaPeriod period);

    /** Called when the player is done with the source (a new one is prepared, or playback stops). */
    default void releaseSource() {
    }
}
