package com.apple.android.music.playback

import android.os.ConditionVariable
import java.io.IOException

/**
 * Progress of one download into the cache: written by the download task, read by
 * CachingDataSource, which waits on updateSignal for more bytes.
 */
class AssetDownloadState {
    @JvmField val updateSignal = ConditionVariable()
    @Volatile @JvmField var contentLength = -1L
    @Volatile @JvmField var bytesDownloaded = 0L
    @Volatile @JvmField var finished = false
    @Volatile @JvmField var stopped = false
    @Volatile @JvmField var error: IOException? = null

    val availableBytes: Long
        get() = bytesDownloaded
}
