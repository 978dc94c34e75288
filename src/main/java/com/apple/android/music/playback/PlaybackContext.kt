package com.apple.android.music.playback

import android.content.Context
import android.os.Build
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The player context of this process: tokens and storefront come from the shared
 * PlayerSessionBuilder, everything else from AbstractPlaybackContext.
 */
internal class PlaybackContext(context: Context) : AbstractPlaybackContext(context) {
    private val session = PlayerSessionBuilder.getInstance(context)
    private val assetCacheSizeListeners = CopyOnWriteArraySet<QueueDatabaseProvider>()

    override fun getDeveloperToken(): String? = session.developerToken

    override fun getMusicUserToken(): String? = session.userToken

    /** Ready once both tokens are set. */
    override fun isReady(): Boolean = !developerToken.isNullOrEmpty() && !musicUserToken.isNullOrEmpty()

    override fun getUserAgent(): String {
        val appContext = getContext()
        val version = appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
        return "${appContext.packageName}/$version (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
    }

    override fun addAssetCacheSizeListener(listener: QueueDatabaseProvider) {
        assetCacheSizeListeners.add(listener)
    }

    override fun onPlaybackPreferenceChanged(key: String?) {
        if (key == "asset_cache_size") {
            assetCacheSizeListeners.forEach { it.onAssetCacheSizeChanged() }
        }
    }
}
