/*
 * Implements the player context for this process on top of AbstractPlaybackContext. The tokens are
 * read from the shared PlayerSessionBuilder on every call, so setting them later changes isReady
 * without rebuilding the context. Two copy-on-write sets hold registered components: some hear
 * audio-quality changes and others hear cache-size changes. onPlaybackPreferenceChanged sends each
 * preference key to one set. Iterating a copy-on-write set walks a snapshot, so registering during
 * a notification does not affect that pass.
 */
package com.apple.android.music.playback

import android.content.Context
import android.os.Build
import android.os.Bundle
import com.apple.android.music.playback.preferences.MediaPlaybackPreferences
import java.io.File
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The player context of this process: tokens and storefront come from the shared
 * PlayerSessionBuilder, everything else from AbstractPlaybackContext.
 */
internal class PlaybackContext(context: Context) : AbstractPlaybackContext(context) {
    /**
     * Fetched once; getInstance always hands back the same process-wide object, so later token
     * updates are visible here.
     */
    private val session = PlayerSessionBuilder.getInstance(context)
    private val assetCacheSizeListeners = CopyOnWriteArraySet<QueueDatabaseProvider>()
    private val components = CopyOnWriteArraySet<QueueDatabaseProvider>()

    override fun getDeveloperToken(): String? = session.developerToken

    override fun getMusicUserToken(): String? = session.userToken

    /** Ready once both tokens are set. */
    override fun isReady(): Boolean = !developerToken.isNullOrEmpty() && !musicUserToken.isNullOrEmpty()

    override fun getUserAgent(): String {
        val appContext = getContext()
        // versionName can be null, which string interpolation renders as null. For example,
        // package p with version 2.1 on Android 13 gives p/2.1 (Android 13; followed by
        // Build.MODEL and a closing parenthesis.
        val version = appContext.packageManager.getPackageInfo(appContext.packageName, 0).versionName
        return "${appContext.packageName}/$version (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})"
    }

    /** The queue is saved beside its database tables, in the playback queue directory. */
    override fun getStorageDirectory(): File? = getPlaybackQueueDir()

    /**
     * An unset preference reads as false, so asset checks stay on by default.
     */
    override fun isAssetCheckDisabled(): Boolean =
        MediaPlaybackPreferences.with(getContext()).sharedPreferences.getBoolean("asset_check_disabled", false)

    /**
     * The flag is passed on to getAudioQualityCode; the bundle carries the quality name and its
     * numeric code.
     */
    override fun createPlaybackInfo(dashAudioQualityIsSet: Boolean): Bundle = Bundle().apply {
        putString("audio-quality", getAudioQuality())
        putInt("audio-quality-code", getAudioQualityCode(dashAudioQualityIsSet))
    }

    /**
     * Backed by a set, so registering the same component twice keeps one entry and notifies it
     * once.
     */
    override fun registerComponent(component: QueueDatabaseProvider) {
        components.add(component)
    }

    override fun unregisterComponent(component: QueueDatabaseProvider) {
        components.remove(component)
    }

    /**
     * Duplicates are ignored in the same way as components.
     */
    override fun addAssetCacheSizeListener(listener: QueueDatabaseProvider) {
        assetCacheSizeListeners.add(listener)
    }

    /**
     * A null or unmatched key does nothing, because the when has no else branch.
     */
    override fun onPlaybackPreferenceChanged(key: String?) {
        when (key) {
            "asset_cache_size" -> assetCacheSizeListeners.forEach { it.onAssetCacheSizeChanged() }
            MediaPlaybackPreferences.KEY_WIFI_AUDIO_QUALITY, MediaPlaybackPreferences.KEY_CELLULAR_AUDIO_QUALITY,
            MediaPlaybackPreferences.KEY_DOLBY_ATMOS_STATE, MediaPlaybackPreferences.KEY_LOSSLESS_ENABLED ->
                components.forEach { it.notifyAudioQualityChanged() }
        }
    }
}
