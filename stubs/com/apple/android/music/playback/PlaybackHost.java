// Stand-in ExoPlayer-shaped type for the playback library: what a progressive loader reports to: its cache key, response metadata, handler and
// track outputs.
package com.apple.android.music.playback;

import android.os.Handler;

public abstract class PlaybackHost {
    public static final Object DATA_KEY = new Object();
    public static final Format FORMAT = new Format("icy", "application/x-icy", null, -1, -1, -1, null);

    public String key;
    public ContentMetadata contentMetadata;
    public long flushThreshold;
    public Handler handler;
    public Runnable updateRunnable;

    public abstract TrackOutput createTrackOutput(ExtractorRequest request);
}
