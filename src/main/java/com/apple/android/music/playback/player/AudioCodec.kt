package com.apple.android.music.playback.player

/**
 * In mp4a.40.N, N is the MPEG-4 audio object type: 2 is LC, 5 is HE.
 */
internal class AudioCodec {
    companion object {
        // ALAC codec
        const val AUDIO_CODEC_ALAC = "alac"
        // AAC codec
        const val AUDIO_CODEC_AAC_LC = "mp4a.40.2"
        // HE-AAC codec
        const val AUDIO_CODEC_HE_AAC = "mp4a.40.5"
        // E-AC-3 JOC codec
        const val AUDIO_CODEC_EAC3_JOC = "ec-3"
    }
}
