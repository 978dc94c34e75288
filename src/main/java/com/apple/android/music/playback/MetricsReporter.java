package com.apple.android.music.playback;

/**
 * Where PlaybackMetrics sends its reports.
 */
public interface MetricsReporter {
}
