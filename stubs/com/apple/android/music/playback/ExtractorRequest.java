// Stand-in ExoPlayer-shaped type for the playback library: asks the host for a track output.
package com.apple.android.music.playback;

public final class ExtractorRequest {
    public final int id;
    public final boolean metadata;

    public ExtractorRequest(int id, boolean metadata) {
        this.id = id;
        this.metadata = metadata;
    }
}
