// Stand-in ExoPlayer-shaped type for the playback library: makes the data sources an HLS source reads playlists and segments with. The key
// server details are taken but not used: the stand-in reads clear (unencrypted) streams only. As the native HLS source keeps what it
// streams, each file is read through the cache (CachingDataSource and the controller's download manager) into the HLS asset cache's
// directory of the store id, under its file name.
package com.apple.android.music.playback;

import android.net.Uri;

import com.apple.android.music.playback.player.MediaPlayerContext;

import java.io.IOException;

public final class PlaybackDataSourceFactory {
    public final String userAgent;
    public final MediaPlayerContext playerContext;
    public final TransferListener transferListener;
    private final String cacheId;

    public PlaybackDataSourceFactory(String userAgent, MediaPlayerContext playerContext, TransferListener transferListener,
                                     String storeId, String cacheId, String assetId, Uri keyServerUri, Uri keyCertUri,
                                     String keyServerProtocolType, String deviceId, String localUrl, boolean persistKeys) {
        this.userAgent = userAgent;
        this.playerContext = playerContext;
        this.transferListener = transferListener;
        this.cacheId = cacheId;
    }

    public DataSource createDataSource() {
        PlaybackCacheHolder holder = PlaybackCacheHolder.instance;
        CacheListener listener = holder == null ? null : holder.hlsAssetCache.listener;
        if (listener == null || !(listener.getUpdateListener() instanceof PlaybackController)) return new UpstreamDataSource();
        final CachingDataSource cache = new CachingDataSource(((PlaybackController) listener.getUpdateListener()).downloadManager,
                new UpstreamDataSource());
        return new DataSource() {
            @Override
            public long open(DataSpec spec) throws IOException {
                return cache.open(new DataSpec(spec.uri, spec.absoluteStreamPosition, spec.position, spec.length,
                        "hls/" + cacheId + "/" + spec.uri.getLastPathSegment(), spec.flags));
            }

            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                return cache.read(buffer, offset, length);
            }

            @Override
            public void close() {
                cache.close();
            }

            @Override
            public Uri getUri() {
                return cache.getUri();
            }

            @Override
            public void addTransferListener(TransferListener transferListener) {
                cache.addTransferListener(transferListener);
            }
        };
    }
}
