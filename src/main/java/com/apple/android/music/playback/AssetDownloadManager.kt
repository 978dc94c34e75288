package com.apple.android.music.playback

/** Starts, cancels and forgets the downloads that fill the asset cache, keyed by DataSpec.key. */
interface AssetDownloadManager {
    fun startDownload(dataSource: DataSource, dataSpec: DataSpec): AssetDownloadState

    fun cancelDownload(dataSpec: DataSpec)

    fun removeDownload(dataSpec: DataSpec)
}
