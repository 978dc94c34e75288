package com.lanrovex.trackdrop.playback

import android.content.Context
import android.util.Log
import com.apple.android.music.playback.model.AudioQuality
import com.apple.android.music.playback.model.DolbyAtmosState
import com.apple.android.music.playback.preferences.MediaPlaybackPreferences
import com.lanrovex.trackdrop.core.model.MusicAtmosPreference
import com.lanrovex.trackdrop.core.model.MusicAudioQuality

/**
 * Stored choices are the source of truth and are pushed to the SDK on construction and every
 * change.
 */
internal class MusicKitAudioPreferences(
    context: Context,
    private val sdk: MediaPlaybackPreferences,
) {
    private val store = context.applicationContext.getSharedPreferences(
        "trackdrop_audio_preferences",
        Context.MODE_PRIVATE,
    )
    var lastRequest = "Apple Music default"
        private set

    val stereoQuality: MusicAudioQuality
        get() = MusicAudioQuality.entries
            .firstOrNull { it.name == store.getString(KEY_STEREO_QUALITY, null) }
            ?: MusicAudioQuality.HIGH_QUALITY

    val atmos: MusicAtmosPreference
        get() = MusicAtmosPreference.entries
            .firstOrNull { it.name == store.getString(KEY_ATMOS, null) }
            ?: MusicAtmosPreference.AUTOMATIC

    init {
        if (!store.contains(KEY_STEREO_QUALITY)) {
            // First run imports the SDK's Wi-Fi quality only when its name matches an entry;
            // otherwise HIGH_QUALITY.
            val imported = MusicAudioQuality.entries.firstOrNull { it.name == sdk.getWifiAudioQuality() }
                ?: MusicAudioQuality.HIGH_QUALITY
            store.edit().putString(KEY_STEREO_QUALITY, imported.name).apply()
        }
        if (!store.contains(KEY_ATMOS)) {
            // OFF is imported when the SDK already has Atmos turned off; the initialized flag is
            // written together with the mode.
            val imported = if (
                sdk.getDolbyAtmosState() == "OFF"
            ) MusicAtmosPreference.OFF else MusicAtmosPreference.AUTOMATIC
            store.edit().putString(KEY_ATMOS, imported.name).putBoolean(KEY_ATMOS_SET, true).apply()
        }
        apply()
    }

    fun setStereoQuality(quality: MusicAudioQuality) {
        store.edit().putString(KEY_STEREO_QUALITY, quality.name).apply()
        apply()
    }

    fun setAtmos(preference: MusicAtmosPreference) {
        store.edit().putString(KEY_ATMOS, preference.name).apply()
        apply()
    }

    fun apply() {
        // Bit-stream switching is always turned off before quality and Atmos are applied.
        sdk.setBitStreamSwitching(false)
        val atmosState = if (atmos == MusicAtmosPreference.OFF) {
            DolbyAtmosState.OFF
        } else {
            DolbyAtmosState.AUTOMATIC
        }
        sdk.setDolbyAtmosState(atmosState)
        sdk.setLosslessEnabled(stereoQuality.lossless)
        // valueOf throws if a MusicAudioQuality name has no AudioQuality entry of the same name.
        val audioQuality = AudioQuality.valueOf(stereoQuality.name)
        sdk.setWifiAudioQuality(audioQuality)
        sdk.setCellularAudioQuality(audioQuality)
        lastRequest = "${stereoQuality.label} · Atmos ${atmos.label}"
        Log.i(
            "TrackDropPlayback",
            "audioPolicy stereoQuality=${stereoQuality.name} sdkWifi=" +
                "${sdk.getWifiAudioQuality()} sdkCellular=${sdk.getCellularAudioQuality()} " +
                "lossless=${sdk.isLosslessEnabled()} sdkAtmos=${sdk.getDolbyAtmosState()}",
        )
    }

    companion object {
        private const val KEY_STEREO_QUALITY = "stereo_quality"
        private const val KEY_ATMOS = "atmos_mode"
        private const val KEY_ATMOS_SET = "atmos_initialized"
    }
}
