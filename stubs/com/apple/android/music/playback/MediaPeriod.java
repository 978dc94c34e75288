// Stand-in ExoPlayer-shaped type for the playback library: one period of media that is prepared, has its tracks selected and is read.
package com.apple.android.music.playback;

import java.io.IOException;

public interface MediaPeriod extends SequenceableLoader {
    void prepare(MediaPeriodCallback callback, long positionUs);

    void maybeThrowPrepareError() throws IOException;

    TrackGroupArray getTrackGroups();

    long selectTracks(TrackSelection[] selections, boolean[] mayRetainStreamFlags, SampleStream[] streams,
                      boolean[] streamResetFlags, long positionUs);

    void discardBuffer(long positionUs, boolean toKeyframe);

    long seekToUs(long positionUs);

    long seekToUsWithParams(long positionUs, SeekParameters params);

    long getLoadingPositionUs();
}
