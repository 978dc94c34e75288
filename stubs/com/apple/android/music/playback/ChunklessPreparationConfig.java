// Stand-in ExoPlayer-shaped type for the playback library: whether an HLS source prepares from its playlists alone, without loading a chunk first.
package com.apple.android.music.playback;

public final class ChunklessPreparationConfig {
    public final boolean enabled;

    public ChunklessPreparationConfig(boolean enabled) {
        this.enabled = enabled;
    }
}
