package com.apple.android.music.playback;

/**
 * Parcels store the ordinal, so the order must stay.
 */
public enum StreamType {
    HLS, M3U, PLS, Shoutcast
}
