// Stand-in ExoPlayer-shaped type for the playback library: orders formats by decreasing bitrate.
package com.apple.android.music.playback;

import java.util.Comparator;

public final class FormatComparator implements Comparator<Format> {
    @Override
    public int compare(Format first, Format second) {
        return second.bitrate - first.bitrate;
    }
}
