/*
 * Parses a loudness comment of ten space-prefixed eight-digit hex fields into
 * LoudnessNormalizationData and derives a playback gain in decibels, rounded to tenths. Both
 * results are read-only outside and change only on a successful parse.
 */
package com.apple.android.music.playback

import kotlin.math.log10
import kotlin.math.max
import kotlin.math.round

class SoundCheckCommentParser {
    var soundCheckData: LoudnessNormalizationData? = null
        private set

    var gain: Float = Float.NaN
        private set

    /**
     * @param comment sound check string to parse
     *
     * @return true for success, false for failure
     */
    fun parseComment(comment: String): Boolean {
        val regex = Regex("^ ([0-9a-fA-F]{8}) ([0-9a-fA-F]{8}) ([0-9a-fA-F]{8}) ([0-9a-fA-F]{8}) ([0-9a-fA-F]{8}) ([0-9a-fA-F]{8}) ([0-9a-fA-F]{8}) ([0-9a-fA-F]{8}) ([0-9a-fA-F]{8}) ([0-9a-fA-F]{8})")
        // The match must begin the string but may be followed by anything; a comment without the
        // leading space fails here.
        val result = regex.find(comment) ?: return false
        try {
            val values = result.destructured
                .toList()
            // toInt(16) throws above 7FFFFFFF, so a field such as FFFFFFFF returns false before
            // soundCheckData changes.
            soundCheckData = LoudnessNormalizationData(
                intArrayOf(values[0].toInt(16), values[1].toInt(16)),
                intArrayOf(values[2].toInt(16), values[3].toInt(16)),
                intArrayOf(values[4].toInt(16), values[5].toInt(16)),
                intArrayOf(values[6].toInt(16), values[7].toInt(16)),
                intArrayOf(values[8].toInt(16), values[9].toInt(16))
            )
            var energy = max(
                soundCheckData!!.avgPerceivedPowerCoeff[0],
                soundCheckData!!.avgPerceivedPowerCoeff[1]
            ).toFloat()
            val maxPeak = max(
                soundCheckData!!.peakAmplitude[0],
                soundCheckData!!.peakAmplitude[1]
            )
                .toFloat()
            // The gain brings the louder channel's energy to 1000: energy 250 gives sqrt(4) = 2.
            // If peak times gain reaches MAX_16_BIT, the gain is cut to MAX_16_BIT / peak, so peak
            // 20000 gives 1.46, and energy is recomputed to match.
            var normalizationGain = kotlin.math.sqrt(1000.0f / energy)
            if (maxPeak * normalizationGain >= MAX_16_BIT) {
                val clipDebugMessage = "setFromComment() Normalization would clip. normalizationGain: $normalizationGain, peakAmplitude: $maxPeak"
                normalizationGain = MAX_16_BIT / maxPeak
                energy = 1000.0f / (normalizationGain * normalizationGain)
            }
            // Decibels rounded to tenths: gain 2 gives 6.0, gain 1.46 gives 3.3.
            gain = round((20.0f * log10(normalizationGain)) * 10.0f) / 10.0f
            val debugMessage = "setFromComment() energy: $energy, gain: ${String.format("%5.2f", normalizationGain)}, $gain"
            return true
        } catch (e: NumberFormatException) {
            return false
        }
    }

    companion object {
        private const val MAX_16_BIT = 29200.0f
        private val TAG = SoundCheckCommentParser::class.simpleName
    }
}
