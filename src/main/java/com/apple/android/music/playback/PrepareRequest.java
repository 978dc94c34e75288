package com.apple.android.music.playback;

/** A request that starts loading when told to, before the player prepares it. */
public interface PrepareRequest extends MediaPeriod {
    void start();
}
