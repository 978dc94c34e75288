/*
 * Keeps the store configuration in memory and reads the key server locations from shared
 * preferences on every getStoreConfig call. A token notification pushes the tokens and the
 * storefront into the session builder singleton and raises its flag. A subscription notification
 * raises its flag and passes the enabled flag to the single registered autoplay callback.
 */
package com.apple.android.music.playback.configuration

import android.content.Context
import com.apple.android.music.playback.PlaybackStoreConfigurationFactory
import com.apple.android.music.playback.PlayerSessionBuilder
import com.apple.android.music.playback.HlsKeyConfiguration
import com.apple.android.music.playback.StoreConfiguration
import com.apple.android.music.playback.preferences.MediaPlaybackPreferences
import com.apple.android.sdk.authentication.TokenProvider

internal class PlaybackStoreConfigurationImpl(val preferences: MediaPlaybackPreferences) :
    StoreConfiguration {
    var enabled: Boolean = true
    var storeFront: String? = null
    /**
     * Both change flags start true, and the notify methods only ever set them to true.
     */
    var tokenChanged: Boolean = true
    var subscriptionChanged: Boolean = true
    var skipOnErrorEnabled: Boolean = true
    var autoSkipAllowed: Boolean = true
    var localAssetInfoUsed: Boolean = false
    private var autoplayCallback: ((Boolean) -> Unit)? = null
    override fun isEnabled(): Boolean {
        return enabled
    }
    override fun getStoreConfig(): HlsKeyConfiguration {
        // A missing key yields an empty string, so the !! does not fire for an absent entry.
        val licenseUrl = preferences.sharedPreferences.getString("license_url", "")!!
        val certificateUrl =
            preferences.sharedPreferences.getString("certificate_url", "")!!
        return HlsKeyConfiguration(licenseUrl, certificateUrl, 3)
    }

    /**
     * The callback receives enabled, not the subscription state, and nothing is invoked when no
     * callback is registered.
     */
    fun notifySubscriptionChanged() {

        subscriptionChanged = true
        autoplayCallback?.invoke(enabled)
    }

    /** The queue is told whether the configuration allows autoplay when the subscription changes. */
    fun setAutoplayCallback(callback: (Boolean) -> Unit) {
        // A later call replaces the earlier callback.
        autoplayCallback = callback
    }

    /**
     * The developer token, user token and storefront are copied into the builder before the flag
     * is set.
     */
    fun notifyTokenChanged(context: Context, tokenProvider: TokenProvider) {
        with(PlayerSessionBuilder.getInstance(context)) {
            this.setDeveloperToken(tokenProvider.developerToken)
            this.setUserToken(tokenProvider.userToken)
            this.setStoreFrontId(tokenProvider.appleMusicStoreFrontId)
        }
        tokenChanged = true
    }

    companion object {
        var instance: StoreConfiguration? = null
        val factory = PlaybackStoreConfigurationFactory()
        /**
         * Delegates to the shared factory on every call and does not assign instance.
         */
        fun create(context: Context, preferences: MediaPlaybackPreferences): StoreConfiguration {
            return factory.getConfiguration(context, preferences)
        }
    }
}
