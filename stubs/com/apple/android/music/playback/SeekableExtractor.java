// Stand-in ExoPlayer-shaped type for the playback library: an extractor that may be told its input can seek.
package com.apple.android.music.playback;

public abstract class SeekableExtractor implements Extractor {
    public boolean seekable;
}
