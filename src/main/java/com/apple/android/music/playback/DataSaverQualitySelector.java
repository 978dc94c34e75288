/*
 * Chooses an ordered list of stream quality codes for the current network and settings, and trims
 * such lists to what the bandwidth estimate allows. selectQualities picks a base list from debug
 * flags, network adaptation, Wi-Fi, high-quality permission and the cellular data-saver
 * preference, then passes it through filterByBitrate. filterPlayable applies the same bitrate
 * check to a given list but also requires each code to be available to the player, and it has a
 * fixed video fallback. Both filters read bitrateLimits and the bandwidth estimate, where -1 means
 * the estimate is unknown.
 */
package com.apple.android.music.playback;

import android.content.Context;
import android.net.ConnectivityManager;

import androidx.collection.ArrayMap;

import com.apple.android.music.playback.player.MediaPlayerContext;
import com.apple.android.music.playback.preferences.MediaPlaybackPreferences;

import java.util.ArrayList;
import java.util.Arrays;

public final class DataSaverQualitySelector {
    /**
     * Array order sets preference: the Wi-Fi list puts the highest limit first and the data-saver
     * list puts the lowest first, and hdQualities and sdQualities differ in the same way.
     */
    public static final String[] wifiQualities = new String[]{"LWHQ", "LW", "SLW"};
    public static final String[] dataSaverQualities = new String[]{"SLW", "LW", "LWHQ"};
    public static final String[] lowBandwidthQualities = new String[]{"LW", "SLW"};
    public static final String[] hdQualities = new String[]{"720p", "hdmv", "480p", "sdmv"};
    public static final String[] sdQualities = new String[]{"sdmv", "480p", "hdmv", "720p"};
    public static final String[] fallbackQualities = new String[]{"480p", "sdmv"};
    // Map of quality->max-bitrate
    public static final ArrayMap<String, Integer> bitrateLimits = new ArrayMap<String, Integer>(4);
    /**
     * playerContext supplies network state, the context for preferences and quality availability,
     * and bandwidthMonitor supplies the bitrate estimate.
     */
    public final MediaPlayerContext playerContext;
    public final Allocator bandwidthMonitor;

    static {
        // A code that has no entry here is treated as unlimited, so both filters keep it.
        bitrateLimits.put("HQ", 320);
        bitrateLimits.put("LWHQ", 320);
        bitrateLimits.put("LW", 128);
        bitrateLimits.put("SLW", 64);
        bitrateLimits.put("720p", 5000);
        bitrateLimits.put("hdmv", 5000);
        bitrateLimits.put("480p", 3000);
        bitrateLimits.put("sdmv", 3000);
    }

    public DataSaverQualitySelector(MediaPlayerContext playerContext, Allocator bandwidthMonitor) {
        this.playerContext = playerContext;
        this.bandwidthMonitor = bandwidthMonitor;
        ConnectivityManager connectivityManager = (ConnectivityManager) playerContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The checks run in a fixed order and the first match wins: debug data saver (both debug flags
     * must be true), no network adaptation (the Wi-Fi list is returned unfiltered), Wi-Fi,
     * high-quality streaming allowed, cellular data saver, and finally the low-bandwidth list.
     */
    public final String[] selectQualities() {
        String[] qualities;

        MediaPlaybackPreferences preferences = MediaPlaybackPreferences.with(this.playerContext.getContext());
        boolean isDebugBuild = preferences.sharedPreferences.getBoolean("key_debug_is_debug_build", false);
        boolean isDataSaverEnabled = preferences.sharedPreferences.getBoolean("key_debug_data_saver_enabled", false);
        if (isDebugBuild && isDataSaverEnabled) {
            qualities = filterByBitrate(dataSaverQualities);
        } else if (!playerContext.shouldAdaptToNetwork()) {
            qualities = wifiQualities;
            Arrays.toString(qualities);
        } else if (playerContext.isOnWifi()) {
            qualities = filterByBitrate(wifiQualities);
        } else if (playerContext.isHighQualityStreamingAllowed()) {
            qualities = filterByBitrate(wifiQualities);
        } else if (preferences.isCellularDataSaverEnabled()) {
            qualities = filterByBitrate(dataSaverQualities);
        } else {
            qualities = filterByBitrate(lowBandwidthQualities);
        }

        return qualities;
    }

    /**
     * Returns a reduced set of quality strings, based on the given array and the current available bandwidth.
     */
    public final String[] filterByBitrate(String[] srcQualities) {
        Arrays.toString(srcQualities);

        // Get current bandwidth estimate.
        long bandwidth = bandwidthMonitor.getBitrateEstimate();

        // If bandwidth is unknown, allow any quality.
        if (bandwidth == -1) {
            // The caller's array is returned itself here, not a copy.
            return srcQualities;
        }

        // Otherwise only include qualities that are within the bitrate limit.
        ArrayList<String> filteredQualities = new ArrayList<String>(srcQualities.length);
        // Source order is kept. For example, with an estimate of 200 the Wi-Fi list keeps LW (128)
        // and SLW (64) and drops LWHQ (320); a limit equal to the estimate is kept.
        for (String quality : srcQualities) {
            Integer bitrateLimit = bitrateLimits.get(quality);
            if (bitrateLimit == null || bitrateLimit <= bandwidth) {
                filteredQualities.add(quality);
            }
        }

        // Ensure there's at least one value.
        if (filteredQualities.isEmpty()) {
            // When every code is over the limit, SLW is returned so the result is never empty. For
            // example, an estimate of 50 against the Wi-Fi list still returns SLW, even though its
            // limit of 64 is above the estimate.
            filteredQualities.add("SLW");
        }

        Arrays.toString(filteredQualities.toArray());

        // Convert back to array.
        return filteredQualities.toArray(new String[filteredQualities.size()]);
    }

    /**
     * Reduces the given array of quality strings to those that are available and within the current bandwidth.
     */
    public final String[] filterPlayable(String[] srcQualities) {
        // Each code must be available to the player and, unless the estimate is -1, within its
        // limit. Source order is kept.
        long bandwidth = bandwidthMonitor.getBitrateEstimate();

        ArrayList<String> filteredQualities = new ArrayList<String>(srcQualities.length);
        for (String quality : srcQualities) {
            Integer bitrateLimit = bitrateLimits.get(quality);
            if (playerContext.isQualityAvailable(quality) && (bandwidth == -1 || bitrateLimit == null || bitrateLimit <= bandwidth)) {
                filteredQualities.add(quality);
            }
        }

        // If nothing passes, the two standard-definition codes are returned without checking
        // availability or bandwidth. For example, hdQualities with an estimate of 2000 drops all
        // four codes, because every limit is 3000 or more.
        if (filteredQualities.isEmpty()) {
            // Check to see if we're in data saver mode
            MediaPlaybackPreferences preferences = MediaPlaybackPreferences.with(this.playerContext.getContext());
            boolean wifiAvailable = playerContext.isOnWifi();
            // Data saver here means cellular with the data-saver preference, or both debug flags
            // set, which matches the first branch of selectQualities.
            if ((!wifiAvailable && preferences.isCellularDataSaverEnabled()) || (preferences.sharedPreferences.getBoolean("key_debug_is_debug_build", false) && preferences.sharedPreferences.getBoolean("key_debug_data_saver_enabled", false))) {
                // In data saver mode "sdmv" comes first
                filteredQualities.add("sdmv");
                filteredQualities.add("480p");
            } else {
                filteredQualities.add("480p");
                filteredQualities.add("sdmv");
            }
        }

        Arrays.toString(filteredQualities.toArray());

        return filteredQualities.toArray(new String[filteredQualities.size()]);
    }
}
