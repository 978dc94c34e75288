// Stand-in ExoPlayer-shaped type for the playback library: makes the source for an HLS playlist (read by ProgressiveMediaSourceFactory.Source).
package com.apple.android.music.playback;

import android.net.Uri;

public final class HlsMediaSourceFactory implements MediaSourceFactory {
    public final PlaybackDataSourceFactory dataSourceFactory;
    public boolean isCreateCalled;
    public HlsLoadErrorPolicy loadErrorPolicy = new HlsLoadErrorPolicy();
    public ChunklessPreparationConfig chunklessPreparation;

    public HlsMediaSourceFactory(PlaybackDataSourceFactory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    public HlsMediaSourceFactory setChunklessPreparation(ChunklessPreparationConfig config) {
        chunklessPreparation = config;
        return this;
    }

    @Override
    public MediaSource createMediaSource(Uri uri) {
        isCreateCalled = true;
        return new ProgressiveMediaSourceFactory.Source(dataSourceFactory.createDataSource(), uri, true, 1048576,
                loadErrorPolicy.minimumRetryCount);
    }
}
