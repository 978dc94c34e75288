// Stand-in ExoPlayer-shaped type for the playback library: the format of one stream of a progressive source.
package com.apple.android.music.playback;

public final class TrackFormat {
    public String sampleMimeType;
    public int sampleRate;
    public int channelCount;
    public int bitrate;
    public int bitDepth;
    public int encoding;
}
