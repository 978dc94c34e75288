package com.apple.android.music.playback;

/**
 * Timings and facts of one asset download that PlaybackMetrics reports when it completes.
 */
public final class DownloadRecord {
    public int assetType;
    public String quality;
    public long size;
    public long baseMs;
    public long enqueueMs;
    public long prepareStartedMs;
    public long prepareCompletedMs;
    public long downloadStartedMs;
    public long downloadCompletedMs;
}
