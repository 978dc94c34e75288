package com.apple.android.music.playback

import com.apple.android.music.playback.model.PlayerMediaItem
import java.io.IOException

/** Told when an item's asset has been resolved or could not be. */
interface PlaybackErrorListener {
    fun onAssetReady(item: PlayerMediaItem, mediaAssetInfo: AssetInfo, loadCallbackInfo: LoadCallbackInfo)

    fun onAssetFailed(item: PlayerMediaItem, error: IOException)
}
