// Stand-in ExoPlayer-shaped type for the playback library: makes the data sources a progressive source reads with, for a player context:
// remote data is cached on disk through the download manager while it is read.
package com.apple.android.music.playback;

import com.apple.android.music.playback.player.MediaPlayerContext;

public final class PlaybackDataSourceConfig {
    public final MediaPlayerContext playerContext;
    public final MediaAssetDownloadManager downloadManager;
    public final TransferListener transferListener;

    public PlaybackDataSourceConfig(MediaPlayerContext playerContext, MediaAssetDownloadManager downloadManager,
                                    TransferListener transferListener) {
        this.playerContext = playerContext;
        this.downloadManager = downloadManager;
        this.transferListener = transferListener;
    }

    public DataSource createDataSource() {
        return new CachingDataSource(downloadManager, new UpstreamDataSource());
    }
}
