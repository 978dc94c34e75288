package com.lanrovex.trackdrop.core.model

/**
 * Each name must also name an entry of the playback library's AudioQuality.
 */
enum class MusicAudioQuality(val label: String, val lossless: Boolean) {
    HIGH_EFFICIENCY("High Efficiency", false),
    HIGH_QUALITY("High Quality", false),
    LOSSLESS("Lossless", true),
    HIGH_RES_LOSSLESS("Hi-Res Lossless", true),
}
