// Stand-in ExoPlayer-shaped type for the playback library: receives the audio sink's events.
package com.apple.android.music.playback;

public interface AudioPlaybackRendererAudioSinkEventTarget {
    void onAudioSinkEvent(int what, int message);

    void onUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs);
}
