package com.apple.android.music.playback

/**
 * A player part registered on the player context to hear about its changes.
 */
interface QueueDatabaseProvider {
    fun onAssetCacheSizeChanged() {}

    fun notifyAudioQualityChanged() {}
}
