// Stand-in ExoPlayer-shaped type for the playback library: makes the data sources an HLS source reads playlists and segments with. The key
// server details are taken but not used: the stand-in reads clear (unencrypted) streams only.
package com.apple.android.music.playback;

import android.net.Uri;

import com.apple.android.music.playback.player.MediaPlayerContext;

public final class PlaybackDataSourceFactory {
    public final String userAgent;
    public final MediaPlayerContext playerContext;
    public final TransferListener transferListener;

    public PlaybackDataSourceFactory(String userAgent, MediaPlayerContext playerContext, TransferListener transferListener,
                                     String storeId, String cacheId, String assetId, Uri keyServerUri, Uri keyCertUri,
                                     String keyServerProtocolType, String deviceId, String localUrl, boolean persistKeys) {
        this.userAgent = userAgent;
        this.playerContext = playerContext;
        this.transferListener = transferListener;
    }

    public DataSource createDataSource() {
        return new UpstreamDataSource();
    }
}
