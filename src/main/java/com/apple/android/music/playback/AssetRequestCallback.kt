package com.apple.android.music.playback

import com.apple.android.music.playback.model.PlayerMediaItem
import java.io.IOException

/**
 * Hands the outcome of a media period's asset request to that period: the asset to prepareAsset,
 * a failure to its load error and listener, and the player is asked to look at the period again.
 */
class AssetRequestCallback(
    private val period: PlaybackAssetMediaPeriod,
    private val callback: MediaPeriodCallback
) : PlaybackErrorListener {
    override fun onAssetReady(item: PlayerMediaItem, mediaAssetInfo: AssetInfo, loadCallbackInfo: LoadCallbackInfo) {
        period.prepareAsset(mediaAssetInfo)
    }

    override fun onAssetFailed(item: PlayerMediaItem, error: IOException) {
        period.loadError = error
        period.listener.onError(error)
        callback.onContinueLoadingRequested(period)
    }
}
