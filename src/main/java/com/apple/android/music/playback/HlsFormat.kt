package com.apple.android.music.playback

/**
 * Data container for HLS format information relevant to playback requests.
 *
 * @param bitrate Bitrate of the variant stream.
 * @param sampleRate Sample rate of the variant stream.
 * @param audioGroupId ID of the audio metagroup for the stream variant.
 * @param codecs Enumeration of the codecs setting for this HLS stream.
 */
data class HlsFormat(val bitrate: Int,
                     val sampleRate: Int,
                     private val audioGroupId: String,
                     val codecs: String) {

    /**
     * The hash combines audioGroupId, codecs, bitrate and sampleRate in that order, multiplying by
     * 31 at each step; equals stays the generated one over all four properties.
     */
    override fun hashCode(): Int {
        var result = audioGroupId.hashCode()
        result = result * 31 + codecs.hashCode()
        result = result * 31 + bitrate.hashCode()
        result = result * 31 + sampleRate.hashCode()
        return result
    }

    override fun toString(): String {
        return "HlsFormat(audioGroupId=$audioGroupId, codecs=$codecs, bitrate=$bitrate, sampleRate=$sampleRate)"
    }
}
