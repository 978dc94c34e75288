// Stand-in ExoPlayer-shaped type for the playback library: maps a time to the byte position to read from.
package com.apple.android.music.playback;

public interface SeekMap {
    long getDurationUs();

    long getSeekPosition(long timeUs);
}
