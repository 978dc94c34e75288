/*
 * Integer codes for track variants, where -1 marks an unknown variant and 0 through 4 follow the
 * listed order.
 */
package com.apple.android.music.playback.player

class AudioConstants {
    companion object {
        const val TRACK_VARIANTS_UNKNOWN = -1
        const val TRACK_VARIANTS_AAC_STEREO = 0
        const val TRACK_VARIANTS_AAC_STEREO_HIGH_QUALITY = 1
        const val TRACK_VARIANTS_LOSSLESS = 2
        const val TRACK_VARIANTS_HI_RES_LOSSLESS = 3
        const val TRACK_VARIANTS_DOLBY_ATMOS = 4
    }
}
