// Stand-in ExoPlayer-shaped type for the playback library: the audio sink's android.media.AudioTrack and whether it was released.
package com.apple.android.music.playback;

import android.media.AudioTrack;

public final class AudioTrackHolder {
    public final AudioTrack audioTrack;
    public boolean released;

    public AudioTrackHolder(AudioTrack audioTrack) {
        this.audioTrack = audioTrack;
    }

    public void release() {
        audioTrack.release();
        released = true;
    }
}
