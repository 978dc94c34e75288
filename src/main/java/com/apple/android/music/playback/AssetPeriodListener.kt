package com.apple.android.music.playback

import java.io.IOException

/** Told how an asset's media period gets on: its source built, the period prepared, or an error. */
interface AssetPeriodListener {
    fun onMediaSourceCreated(source: MediaSource, sourceInfoListener: SourceInfoListener)

    fun onPrepared(period: MediaPeriod)

    fun onError(error: IOException)
}
