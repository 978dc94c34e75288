/*
 * Holds three sample thresholds and one bitrate threshold as plain constants; only their values
 * are defined here.
 */
package com.apple.android.music.playback.player

class AudioVariantThreshold {
    companion object {
        const val TRACK_SAMPLE_THRESHOLD_LOSSLESS = 44100
        const val TRACK_SAMPLE_THRESHOLD_HI_RES_LOSSLESS = 48000
        const val TRACK_SAMPLE_THRESHOLD_DOLBY_ATMOS = 50000
        const val TRACK_BITRATE_THRESHOLD_HIGH_QUALITY = 256000
    }
}
