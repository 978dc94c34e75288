// Stand-in ExoPlayer-shaped type for the playback library: one segment of an HLS media playlist.
package com.apple.android.music.playback;

/**
 * Holds one HLS segment's url, timing in microseconds and encryption fields, all immutable.
 */
public final class MediaSegment {
    public final String url;
    public final long durationUs;
    public final long relativeStartTimeUs;
    public final String encryptionMethod;
    public final String keyFormat;
    public final String encryptionIV;
    public final String keyUri;

    public MediaSegment(String url, long durationUs, long relativeStartTimeUs, String encryptionMethod,
                        String keyUri, String keyFormat, String encryptionIV) {
        this.url = url;
        this.durationUs = durationUs;
        this.relativeStartTimeUs = relativeStartTimeUs;
        this.encryptionMethod = encryptionMethod;
        this.keyUri = keyUri;
        this.keyFormat = keyFormat;
        this.encryptionIV = encryptionIV;
    }
}
