package com.apple.android.music.playback

/**
 * The store settings of the player: whether it is enabled and the key server it uses.
 */
interface StoreConfiguration {
    fun isEnabled(): Boolean
    fun getStoreConfig(): HlsKeyConfiguration
}
