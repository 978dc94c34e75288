package com.apple.android.music.playback

import android.content.Context
import com.apple.android.music.playback.configuration.PlaybackStoreConfigurationImpl

object CachedConfigHolder {
    /**
     * Last resolved HLS key configuration.
     */
    var cachedConfig: HlsKeyConfiguration = HlsKeyConfiguration(null, null, 0b1111)

    /**
     * Resolves the HLS key configuration.
     *
     * Returns [cachedConfig] when it is already configured; otherwise takes the configuration of
     * the playback store, then falls back to the key metadata stored on disk, and finally to a
     * default configuration when a network is available.
     *
     * @param context used for disk reads and network checks
     * @return the resolved [HlsKeyConfiguration], may have empty fields if nothing was found
     */
    fun resolveConfig(context: Context): HlsKeyConfiguration {
        // Once a configuration reports itself configured, it is returned without consulting the
        // store, disk or network again.
        if (cachedConfig.isKeyConfigured()) return cachedConfig

        val impl = (PlaybackStoreConfigurationImpl.instance
                ?: PlaybackStoreConfigurationImpl
                        .factory
                        .getConfiguration(context, null)) as PlaybackStoreConfigurationImpl
        // The store configuration replaces the cached one even when it is not configured itself.
        cachedConfig = impl.getStoreConfig()

        if (!cachedConfig.isKeyConfigured()) {
            val loader = MediaKeyLoader(
                    context,
                    PersistentKeyMetadata(),
                    null,
                    true
            )
            // A missing directory or unreadable metadata yields empty metadata, so every URI below
            // is blank and the network branch runs.
            val dir = loader.getAssetDirectory(true)
            val persistentMeta = if (dir != null) {
                PersistentKeyReader.read(dir).metadata ?: PersistentKeyMetadata()
            } else {
                PersistentKeyMetadata()
            }

            val prefetchKeyUri = persistentMeta.prefetchKeyUri ?: ""
            val keyCertUri = persistentMeta.keyCertUri ?: ""
            val keyServerUri = persistentMeta.keyServerUri ?: ""

            // All three URIs are needed; a partial set is treated like no metadata at all.
            if (prefetchKeyUri.isNotEmpty() && keyCertUri.isNotEmpty()
                    && keyServerUri.isNotEmpty()) {
                val diskConfig = HlsKeyConfiguration(
                        "simplified",
                        prefetchKeyUri,
                        keyServerUri,
                        keyCertUri
                )
                if (diskConfig.isKeyConfigured()) {
                    cachedConfig = diskConfig
                }
                if (diskConfig.isKeyConfigured()) {
                    cachedConfig = diskConfig
                }
            } else {
                // The default configuration replaces the cache only if it reports itself
                // configured. Otherwise the store configuration from above is returned, possibly
                // unconfigured.
                NetworkUtils.getInstance()
                val hasNetwork = NetworkUtils.isAnyNetworkAvailable(context)
                if (hasNetwork) {
                    val emptyConfig = HlsKeyConfiguration(null, null, 0b1111)
                    if (emptyConfig.isKeyConfigured()) {
                        cachedConfig = emptyConfig
                    }
                }
            }
        }

        return cachedConfig
    }
}
