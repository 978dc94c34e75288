// Stand-in ExoPlayer-shaped type for the playback library: makes the data sources a progressive source reads with, for a player context.
package com.apple.android.music.playback;

import com.apple.android.music.playback.player.MediaPlayerContext;

public final class PlaybackDataSourceConfig {
    public final MediaPlayerContext playerContext;
    public final TransferListener transferListener;

    public PlaybackDataSourceConfig(MediaPlayerContext playerContext, TransferListener transferListener) {
        this.playerContext = playerContext;
        this.transferListener = transferListener;
    }

    public DataSource createDataSource() {
        return new UpstreamDataSource();
    }
}
