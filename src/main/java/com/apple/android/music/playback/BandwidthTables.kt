package com.apple.android.music.playback

/**
 * Per-country indexes into the bandwidth estimator's low, medium, high and very-high bitrate
 * groups. Countries not listed use the middle entries (see CountryBitrateTable).
 */
class BandwidthTables {
    companion object {
        @JvmStatic
        fun createBitrateTable(): HashMap<String, IntArray> = HashMap()
    }
}
