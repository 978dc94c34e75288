package com.apple.android.music.playback;

/**
 * The player-callback role of a playback component.
 */
public interface PlayerCallback {
}
