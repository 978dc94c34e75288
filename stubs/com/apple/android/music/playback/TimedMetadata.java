// Stand-in ExoPlayer-shaped type for the playback library: one ID3 private (PRIV) frame of a stream's timed metadata.
package com.apple.android.music.playback;

public final class TimedMetadata {
    private final String frameId;
    private final String owner;
    private final byte[] data;

    public TimedMetadata(String frameId, String owner, byte[] data) {
        this.frameId = frameId;
        this.owner = owner;
        this.data = data;
    }

    public String getFrameId() {
        return frameId;
    }

    public String getOwner() {
        return owner;
    }

    public byte[] getData() {
        return data;
    }
}
