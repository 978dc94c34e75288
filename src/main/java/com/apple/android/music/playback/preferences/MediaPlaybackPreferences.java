package com.apple.android.music.playback.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.apple.android.music.playback.model.AudioQuality;
import com.apple.android.music.playback.model.DolbyAtmosState;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The playback settings shared by the app and the player, kept in one SharedPreferences file.
 * Qualities and the Atmos state are stored by enum name.
 */
public final class MediaPlaybackPreferences implements SharedPreferences.OnSharedPreferenceChangeListener {
    public static final String KEY_WIFI_AUDIO_QUALITY = "wifi_audio_quality";
    public static final String KEY_CELLULAR_AUDIO_QUALITY = "cellular_audio_quality";
    public static final String KEY_DOLBY_ATMOS_STATE = "dolby_atmos_state";
    public static final String KEY_LOSSLESS_ENABLED = "lossless_enabled";
    private static final String KEY_BIT_STREAM_SWITCHING = "bit_stream_switching";
    private static final String KEY_CELLULAR_DATA_ENABLED = "cellular_data_enabled";

    public final SharedPreferences sharedPreferences;
    private final CopyOnWriteArraySet<PlaybackPreferencesListener> listeners = new CopyOnWriteArraySet<>();

    private MediaPlaybackPreferences(Context context) {
        sharedPreferences = context.getSharedPreferences("com.apple.android.music.playback.preferences", Context.MODE_PRIVATE);
    }

    /** Every instance reads the same file, so a change made through one reaches the listeners of all. */
    public static MediaPlaybackPreferences with(Context context) {
        return new MediaPlaybackPreferences(context.getApplicationContext());
    }

    public SharedPreferences getSharedPreferences() {
        return sharedPreferences;
    }

    /** The file is watched from the first listener on. */
    public void registerListener(PlaybackPreferencesListener listener) {
        if (listeners.isEmpty()) {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
        listeners.add(listener);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        for (PlaybackPreferencesListener listener : listeners) {
            listener.onPlaybackPreferenceChanged(key);
        }
    }

    public void clear() {
        sharedPreferences.edit().clear().apply();
    }

    public String getWifiAudioQuality() {
        return sharedPreferences.getString(KEY_WIFI_AUDIO_QUALITY, AudioQuality.HIGH_QUALITY.name());
    }

    public void setWifiAudioQuality(AudioQuality quality) {
        sharedPreferences.edit().putString(KEY_WIFI_AUDIO_QUALITY, quality.name()).apply();
    }

    public String getCellularAudioQuality() {
        return sharedPreferences.getString(KEY_CELLULAR_AUDIO_QUALITY, AudioQuality.HIGH_QUALITY.name());
    }

    public void setCellularAudioQuality(AudioQuality quality) {
        sharedPreferences.edit().putString(KEY_CELLULAR_AUDIO_QUALITY, quality.name()).apply();
    }

    /** High quality on cellular means any cellular choice above HIGH_EFFICIENCY. */
    public boolean isHighQualityOnCellularEnabled() {
        return !AudioQuality.HIGH_EFFICIENCY.name().equals(getCellularAudioQuality());
    }

    public String getDolbyAtmosState() {
        return sharedPreferences.getString(KEY_DOLBY_ATMOS_STATE, DolbyAtmosState.AUTOMATIC.name());
    }

    public void setDolbyAtmosState(DolbyAtmosState state) {
        sharedPreferences.edit().putString(KEY_DOLBY_ATMOS_STATE, state.name()).apply();
    }

    public boolean isLosslessEnabled() {
        return sharedPreferences.getBoolean(KEY_LOSSLESS_ENABLED, false);
    }

    public void setLosslessEnabled(boolean enabled) {
        sharedPreferences.edit().putBoolean(KEY_LOSSLESS_ENABLED, enabled).apply();
    }

    public boolean isBitStreamSwitchingEnabled() {
        return sharedPreferences.getBoolean(KEY_BIT_STREAM_SWITCHING, true);
    }

    public void setBitStreamSwitching(boolean enabled) {
        sharedPreferences.edit().putBoolean(KEY_BIT_STREAM_SWITCHING, enabled).apply();
    }

    /** Without bit stream switching the stored quality choice is played as it is. */
    public boolean useStoredQualityPreferences() {
        return !isBitStreamSwitchingEnabled();
    }

    public boolean isCellularDataEnabled() {
        return sharedPreferences.getBoolean(KEY_CELLULAR_DATA_ENABLED, true);
    }

    /** Set when streaming on cellular should spend as little data as it can. */
    public boolean isCellularDataSaverEnabled() {
        return sharedPreferences.getBoolean("cellular_data_saver_enabled", false);
    }

    /** The FairPlay key server the store configuration reads back as license_url. */
    public void setKeyServerUrl(String url) {
        sharedPreferences.edit().putString("license_url", url).apply();
    }

    /** The FairPlay certificate URL the store configuration reads back as certificate_url. */
    public void setKeyCertUrl(String url) {
        sharedPreferences.edit().putString("certificate_url", url).apply();
    }
}
