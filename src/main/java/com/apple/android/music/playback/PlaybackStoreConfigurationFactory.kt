/*
 * Lazily creates the single shared PlaybackStoreConfigurationImpl, checking it again while locked
 * on this factory. Preferences default to MediaPlaybackPreferences.with(context) when none are
 * given. Once the instance exists, both arguments are ignored.
 */
package com.apple.android.music.playback

import android.content.Context
import com.apple.android.music.playback.configuration.PlaybackStoreConfigurationImpl
import com.apple.android.music.playback.preferences.MediaPlaybackPreferences

class PlaybackStoreConfigurationFactory {

    fun getConfiguration(context: Context, preferences: MediaPlaybackPreferences?): PlaybackConfiguration {
        if (PlaybackStoreConfigurationImpl.instance == null) {
            synchronized(this) {
                if (PlaybackStoreConfigurationImpl.instance == null) {
                    val prefs = preferences ?: MediaPlaybackPreferences.with(context)
                    PlaybackStoreConfigurationImpl.instance =
                            PlaybackStoreConfigurationImpl(prefs)
                }
            }
        }
        // The shared field is read again here, and IllegalStateException is thrown if it is null
        // at this point.
        return PlaybackStoreConfigurationImpl.instance
                ?: throw IllegalStateException("Playback Store Configuration is unexpectedly null")
    }
}
