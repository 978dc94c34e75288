// Stand-in ExoPlayer-shaped type for the playback library: the settings the audio sink builds its AudioTrack with.
package com.apple.android.music.playback;

import android.media.AudioAttributes;

public final class AudioSinkConfig {
    public final AudioAttributes audioAttributes;

    public AudioSinkConfig(AudioAttributes audioAttributes) {
        this.audioAttributes = audioAttributes;
    }

    /** Reports the start time of a stream whose input format changed; the format is read from the renderer. */
    public static void notifyStartTime(long startTimeUs, EventDispatcher eventDispatcher) {
        eventDispatcher.onInputFormatChanged(startTimeUs, null);
    }
}
