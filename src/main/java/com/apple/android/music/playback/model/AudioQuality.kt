/*
 * Audio quality choices in their declared order, with NONE as the last entry.
 */
package com.apple.android.music.playback.model

enum class AudioQuality {
    HIGH_EFFICIENCY,
    HIGH_QUALITY,
    LOSSLESS,
    HIGH_RES_LOSSLESS,
    DOLBY_ATMOS,
    NONE
}
