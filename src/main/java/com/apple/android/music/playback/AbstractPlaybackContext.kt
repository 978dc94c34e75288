/*
 * Implements the player's environment context on top of the application Context and
 * MediaPlaybackPreferences. Most getters read a preference or a sharedPreferences key with a fixed
 * default. Network checks go through NetworkUtils, a ping process or an HTTPS request.
 * Construction loads the preferences, builds the store configuration from them and then registers
 * this object as their listener. Audio quality is picked by network type and combined with the
 * DolbyAtmosState preference into an int code, while cache directories under the app cache dir are
 * created on first request.
 */
package com.apple.android.music.playback

import android.content.Context
import android.graphics.Rect
import android.net.ConnectivityManager
import android.view.WindowManager
import com.apple.android.music.playback.configuration.PlaybackStoreConfigurationImpl
import com.apple.android.music.playback.configuration.PlaybackStoreConfigurationProxy
import com.apple.android.music.playback.model.AudioQuality
import com.apple.android.music.playback.model.DolbyAtmosState
import com.apple.android.music.playback.model.PlayerMediaItem
import com.apple.android.music.playback.player.MediaPlayerContext
import com.apple.android.music.playback.preferences.MediaPlaybackPreferences
import com.apple.android.music.playback.preferences.PlaybackPreferencesListener
import com.apple.android.music.util.AudioDeviceCapabilities
import java.io.File
import java.io.IOException
import java.net.URL
import java.util.Locale
import java.util.concurrent.CopyOnWriteArraySet
import javax.net.ssl.HttpsURLConnection

internal abstract class AbstractPlaybackContext(context: Context) : MediaPlayerContext, PlaybackPreferencesListener {

    /**
     * Services, directories and preferences all come from the application context; only
     * PlaybackStoreConfigurationImpl.create receives the constructor's context.
     */
    private val appContext: Context = context.applicationContext
    /**
     * Null until setTrackSelection is called; getTrackSelection returns whatever was last set.
     */
    private var trackSelection: PlaybackConfigHolder? = null
    private val windowManager: WindowManager =
        appContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    /**
     * A single Rect reused by isResolutionSupported, so each call overwrites the size stored by
     * the previous one.
     */
    private val displayRect: Rect = Rect()
    /**
     * Copy-on-write set: adding the same listener twice keeps one entry, and add or remove may run
     * while another thread iterates.
     */
    private val listeners: CopyOnWriteArraySet<QueueDatabaseProvider> = CopyOnWriteArraySet()
    private val storeConfiguration: PlaybackConfiguration
    private val preferences: MediaPlaybackPreferences

    init {
        val connectivityManager =
            appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // preferences must be assigned before storeConfiguration, which is built from it, and the
        // listener is registered only after both fields are set.
        preferences = MediaPlaybackPreferences.with(appContext)
        storeConfiguration = PlaybackStoreConfigurationImpl.create(context, preferences)
        preferences.registerListener(this)
    }


    override fun getStoreConfigurationProxy(): PlaybackStoreConfigurationProxy {
        // Double-checked creation of a process-wide proxy: the first call builds it with this
        // context and stores it in the static instance, and every later call, from any context,
        // returns that same object.
        return PlaybackStoreConfigurationProxy.factory.let { factory ->
            PlaybackStoreConfigurationProxy.instance
                ?: synchronized(factory) {
                    PlaybackStoreConfigurationProxy.instance
                        ?: PlaybackStoreConfigurationProxy(this).also {
                            PlaybackStoreConfigurationProxy.instance = it
                        }
                }
        }
    }

    override fun hasInternetAccess(): Boolean {
        return try {
            // Sends a single ping and treats exit code 0 as internet access; waitFor blocks until
            // the process exits.
            val process = Runtime.getRuntime().exec("/system/bin/ping -c 1 captive.apple.com")
            try {
                process.waitFor() == 0
            } finally {
                process.destroy()
                process.inputStream.close()
                process.outputStream.close()
                process.errorStream.close()
            }
        } catch (e: Exception) {
            e.toString()
            false
        }
    }

    /**
     * Returns cacheDir/com.apple.android.music/foothill, creating missing parents, or null when
     * the directory is absent and cannot be created.
     */
    override fun getFoothillDir(): File? {
        var dir: File? = null

        val baseDir = appContext.cacheDir
        val musicDir = File(baseDir, "com.apple.android.music")
        val foothillDir = File(musicDir, "foothill")

        if (foothillDir.exists() || foothillDir.mkdirs()) {
            dir = foothillDir
        }
        return dir
    }

    /**
     * Same layout as getFoothillDir, ending in playback_queue; clearData deletes this directory.
     */
    override fun getPlaybackQueueDir(): File? {
        var dir: File? = null
        val baseDir = appContext.cacheDir
        val musicDir = File(baseDir, "com.apple.android.music")
        val playbackQueueDir = File(musicDir, "playback_queue")
        if (playbackQueueDir.exists() || playbackQueueDir.mkdirs()) {
            dir = playbackQueueDir
        }
        return dir
    }

    override fun getAssetCacheSize(): Long {
        // Defaults to 200000000 when the key has never been written.
        return preferences.sharedPreferences.getLong("asset_cache_size", 200000000L)
    }

    override fun getContext(): Context {
        return appContext
    }

    override fun getPlayerCacheDir(): File? {
        val dir = File(appContext.cacheDir, "player")
        if (dir.exists()) {
            return dir
        }
        return if (dir.mkdirs()) {
            dir
        } else null
    }

    override fun isItemAllowed(item: PlayerMediaItem): Boolean {
        val rating = item.getContentRating()
        // Explicit items are rejected first when explicit content is off, whatever their type.
        if (item.isExplicitContent && !isExplicitContentAllowed()) {
            return false
        }
        // Types 2 and 6 are refused, and types 3 and 4 compare the content rating with a stored
        // maximum that defaults to 1000; for example, a type 3 item rated 500 passes when no
        // maximum is stored.
        return when (item.type) {
            2 -> false
            3 -> rating <= preferences.sharedPreferences.getInt("max_movie_rating_allowed", 1000)
            4 -> rating <= preferences.sharedPreferences.getInt("max_tv_show_rating_allowed", 1000)
            6 -> false
            else -> !item.isExplicitContent || isExplicitContentAllowed()
        }
    }

    override fun checkAppleConnectivity(): Boolean {
        var conn: HttpsURLConnection? = null
        try {
            val url =
                URL("https://www.apple.com".replaceFirst("^http:".toRegex(), "https:"))
            // Redirects are not followed, so a 3xx answer gives false; connect and read each time
            // out after 1000 ms.
            conn = url.openConnection() as HttpsURLConnection
            conn.apply {
                instanceFollowRedirects = false
                connectTimeout = 1000
                readTimeout = 1000
                useCaches = false
            }
            // Fetching the input stream sends the request; HttpsURLConnection throws an
            // IOException here for 4xx and 5xx answers, which the catch turns into false.
            conn.inputStream
            val success = 200 == conn.responseCode
            conn.disconnect()
            return success
        } catch (e: IOException) {
            e.toString()
            conn?.disconnect()
            return false
        } catch (e: Throwable) {
            conn?.disconnect()
            throw e
        }
    }

    override fun getLocaleTag(): String {
        return Locale.getDefault().let { locale ->
            val language = locale.language
            val country = locale.country
            // A locale without a country yields only the language code, such as "fr"; otherwise
            // language, "-" and country are passed to LocaleFormatter.join.
            if (country.isEmpty()) {
                language
            } else {
                LocaleFormatter.join(language, "-", country)
            }
        }
    }

    override fun getPlaybackStoreConfiguration(): PlaybackConfiguration {
        return storeConfiguration
    }


    override fun isStreamingAllowed(): Boolean {
        val anyConnected =
            NetworkUtils.isAnyNetworkAvailable(appContext)
        val cellularConnected =
            NetworkUtils.isCellularConnected(appContext)
        val wifiConnected =
            NetworkUtils.isWifiConnected(appContext)
        // Streaming is blocked while a network exists only when cellular is connected without
        // Wi-Fi and cellular data is off; with Wi-Fi on, the result is simply anyConnected.
        if (!wifiConnected && cellularConnected && !preferences.isCellularDataEnabled) {
            return false
        }
        return anyConnected
    }

    override fun isHighQualityOnCellular(): Boolean {
        return preferences.isHighQualityOnCellularEnabled
    }

    override fun isSubscribed(): Boolean {
        // Any nonzero stored status counts as subscribed; a missing key reads as 0.
        return preferences.sharedPreferences.getInt("subscription_status", 0) != 0
    }

    override fun removeListener(listener: QueueDatabaseProvider) {
        listeners.remove(listener)
    }

    override fun isOnWifi(): Boolean {
        return NetworkUtils.isWifiConnected(appContext)
    }

    override fun clearData() {
        // Removes the queue directory, then the queue database, then the preferences; a missing
        // directory is first created by getPlaybackQueueDir and then deleted.
        getPlaybackQueueDir()?.let { deleteRecursively(it) }
        appContext.deleteDatabase("com.apple.android.music.playback_queue.sqlitedb")
        preferences.clear()
    }

    override fun getCrossfadeDuration(): Int {
        return preferences.sharedPreferences.getInt(
            "crossfade_duration",
            6
        )
    }

    override fun isLosslessEnabled(): Boolean {
        return preferences.isLosslessEnabled
    }

    override fun isLosslessOrAtmosEnabled(): Boolean {
        // AUTOMATIC does not count here; only ALWAYS_ON does, via isDolbyAtmosAlwaysOn.
        return isLosslessEnabled() || isDolbyAtmosAlwaysOn()
    }

    override fun isBitStreamSwitchingEnabled(): Boolean {
        return preferences.isBitStreamSwitchingEnabled
    }

    override fun isVolumeNormalizationEnabled(): Boolean {
        return preferences.sharedPreferences.getBoolean(
            "key_volume_normalization_enabled", true
        )
    }

    override fun getAudioQuality(): String {
        // Used only when streaming is allowed but neither Wi-Fi nor cellular is connected.
        val preQuality: String = AudioQuality.HIGH_QUALITY.name
        return if (isStreamingAllowed()) {
            if (NetworkUtils.isWifiConnected(appContext)) {
                preferences.wifiAudioQuality
            } else if (NetworkUtils.isCellularConnected(appContext)) {
                preferences.cellularAudioQuality
            } else {
                preQuality
            }
        } else {
            // When streaming is not allowed, the Wi-Fi quality preference is returned whatever the
            // network.
            preferences.wifiAudioQuality
        }
    }

    override fun getAudioQualityCode(dashAudioQualityIsSet: Boolean): Int {
        val audioQualityName = getAudioQuality()
        // Enum valueOf is case-sensitive and throws IllegalArgumentException when the stored
        // string matches no DolbyAtmosState name.
        val dolbyAtmosState: DolbyAtmosState =
            DolbyAtmosState.valueOf(preferences.getDolbyAtmosState())
        val isHwSupportedSurroundSound: Boolean =
            AudioDeviceCapabilities.isDolbyDigitalPlusAvailable()
        // && binds tighter than ||, so code 4 needs dashAudioQualityIsSet false and either
        // ALWAYS_ON, or AUTOMATIC with hardware support; AUTOMATIC without support falls through
        // to the quality name.
        return when {
            !dashAudioQualityIsSet && (dolbyAtmosState == DolbyAtmosState.ALWAYS_ON ||
                    dolbyAtmosState == DolbyAtmosState.AUTOMATIC &&
                    isHwSupportedSurroundSound) -> {
                4
            }
            else -> {
                // HIGH_QUALITY, LOSSLESS and HIGH_RES_LOSSLESS map to 1, 2 and 3; any other name
                // gives 0.
                when (audioQualityName) {
                    AudioQuality.HIGH_QUALITY.name -> {
                        1
                    }
                    AudioQuality.LOSSLESS.name -> {
                        2
                    }
                    AudioQuality.HIGH_RES_LOSSLESS.name -> {
                        3
                    }
                    else -> {
                        0
                    }
                }
            }
        }
    }

    override fun addListener(listener: QueueDatabaseProvider) {
        listeners.add(listener)
    }

    override fun getCrossfadeState(): Int {
        return preferences.sharedPreferences.getInt(
            "key_crossfade_state",
            2
        )
    }

    override fun isExplicitContentAllowed(): Boolean {
        // Explicit content is allowed until the key is stored as false.
        return preferences.sharedPreferences.getBoolean("explicit_content_allowed", true)
    }

    override fun getDolbyAtmosState(): String {
        return preferences.getDolbyAtmosState()
    }

    override fun isResolutionSupported(resolution: String?): Boolean {
        // 480p and sdmv are always supported, while null or any unlisted string is not.
        return when (resolution) {
            "480p" -> true
            "hdmv" -> {
                // hdmv and 720p both need a long side of at least 1280 and a short side of at
                // least 720 in either orientation; a 1080 by 2340 portrait display passes through
                // the else branch.
                windowManager.defaultDisplay.getRectSize(displayRect)
                val width = displayRect.width()
                val height = displayRect.height()
                if (width > height) width >= 1280 && height >= 720 else height >= 1280 && width >= 720
            }
            "720p" -> {
                windowManager.defaultDisplay.getRectSize(displayRect)
                val width = displayRect.width()
                val height = displayRect.height()
                if (width > height) width >= 1280 && height >= 720 else height >= 1280 && width >= 720
            }
            "sdmv" -> true
            else -> false
        }
    }

    override fun getTrackSelection(): PlaybackConfigHolder? {
        return trackSelection
    }

    override fun setTrackSelection(trackSelection: PlaybackConfigHolderImpl) {
        this.trackSelection = trackSelection
    }

    override fun isDolbyAtmosAlwaysOn(): Boolean {
        // Case-insensitive, unlike the valueOf lookup in getAudioQualityCode.
        return DolbyAtmosState.ALWAYS_ON.name
            .equals(
                preferences.getDolbyAtmosState(),
                ignoreCase = true
            )
    }

    companion object {

        /**
         * Deletes children depth first and stops at the first child that fails; the result is that
         * of deleting fileOrDir itself, so a directory left non-empty returns false.
         */
        internal fun deleteRecursively(fileOrDir: File): Boolean {
            if (fileOrDir.isDirectory) {
                val children = fileOrDir.listFiles()
                if (children != null) {
                    for (child in children) {
                        if (!deleteRecursively(child)) {
                            break
                        }
                    }
                }
            }
            return fileOrDir.delete()
        }

    }
}
