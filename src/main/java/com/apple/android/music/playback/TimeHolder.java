package com.apple.android.music.playback;

/**
 * The per-value slot of a Timestamps.
 */
public final class TimeHolder {
}
