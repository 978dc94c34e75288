// Stand-in ExoPlayer-shaped type for the playback library: a selection of tracks from one TrackGroup.
package com.apple.android.music.playback;

import java.util.List;

public interface TrackSelection {
    int getSelectedIndex();

    int getSelectionReason();

    Object getSelectionData();

    void updateSelection(long playbackPositionUs, long bufferedDurationUs, long availableDurationUs, List queue,
                         long relativeToPositionUs);

    void setPlaybackSpeed(float playbackSpeed);

    int indexOf(int indexInTrackGroup);
}
