// Stand-in ExoPlayer-shaped type for the playback library: orders formats by decreasing bitrate and tells
// whether two formats decode alike.
package com.apple.android.music.playback;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Objects;

public final class FormatComparator implements Comparator<Format> {
    @Override
    public int compare(Format first, Format second) {
        return second.bitrate - first.bitrate;
    }

    /** Whether a decoder set up for one format can take the other unchanged. */
    public static boolean areEquivalent(Format first, Format second) {
        if (first == null || second == null) return first == second;
        if (!Objects.equals(first.sampleMimeType, second.sampleMimeType) || first.sampleRate != second.sampleRate
                || first.channelCount != second.channelCount || first.initializationData.size() != second.initializationData.size()) {
            return false;
        }
        for (int i = 0; i < first.initializationData.size(); i++) {
            if (!Arrays.equals(first.initializationData.get(i), second.initializationData.get(i))) return false;
        }
        return true;
    }
}
