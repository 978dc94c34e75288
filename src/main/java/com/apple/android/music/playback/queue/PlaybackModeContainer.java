package com.apple.android.music.playback.queue;

/**
 * The shuffle, repeat and continuous playback modes of a change; null for a mode that did not
 * change.
 */
public final class PlaybackModeContainer {
    private Integer shuffleMode;
    private Integer repeatMode;
    private Integer continuousPlaybackMode;

    public Integer getShuffleMode() {
        return shuffleMode;
    }

    public void setShuffleMode(Integer shuffleMode) {
        this.shuffleMode = shuffleMode;
    }

    public Integer getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(Integer repeatMode) {
        this.repeatMode = repeatMode;
    }

    public Integer getContinuousPlaybackMode() {
        return continuousPlaybackMode;
    }

    public void setContinuousPlaybackMode(Integer continuousPlaybackMode) {
        this.continuousPlaybackMode = continuousPlaybackMode;
    }
}
