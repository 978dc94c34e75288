// Stand-in ExoPlayer-shaped type for the playback library: the period of an asset already downloaded to a local file.
package com.apple.android.music.playback;

import android.net.Uri;

public final class DownloadedAssetMediaPeriod extends ProgressiveMediaSourceFactory.LoadingPeriod {
    public DownloadedAssetMediaPeriod(DataSource dataSource, Uri uri, boolean playlist, int maxBufferSize, int retryCount) {
        super(dataSource, uri, playlist, maxBufferSize, retryCount);
    }
}
