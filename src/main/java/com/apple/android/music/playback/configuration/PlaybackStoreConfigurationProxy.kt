/*
 * Forwards token and subscription notifications to the configuration held by the player context.
 * The configuration is looked up on each call, so a replaced one is picked up. It must be a
 * PlaybackStoreConfigurationImpl, or the cast throws ClassCastException.
 */
package com.apple.android.music.playback.configuration

import android.content.Context
import com.apple.android.music.playback.PlaybackStoreConfigurationProxyFactory
import com.apple.android.music.playback.player.MediaPlayerContext
import com.apple.android.sdk.authentication.TokenProvider

internal class PlaybackStoreConfigurationProxy(private val playerContext: MediaPlayerContext){
    fun notifySubscriptionChanged() {
        (playerContext.playbackStoreConfiguration as PlaybackStoreConfigurationImpl).notifySubscriptionChanged()
    }

    fun notifyTokenChanged(context: Context, tokenProvider: TokenProvider) {
        (playerContext.playbackStoreConfiguration as PlaybackStoreConfigurationImpl).notifyTokenChanged(
            context,
            tokenProvider
        )
    }
    companion object {
        var instance: PlaybackStoreConfigurationProxy? = null
        val factory = PlaybackStoreConfigurationProxyFactory()
    }
}
