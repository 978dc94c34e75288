/*
 * Carries five int arrays of loudness measures and gives them value semantics. equals and hashCode
 * compare array contents rather than array references, which a data class would not do for arrays
 * by default.
 */
package com.apple.android.music.playback

data class LoudnessNormalizationData(
        val avgPerceivedPowerCoeff: IntArray,
        val maxPerceivedPowerCoeff: IntArray,
        val maxPerceivedPowerMsec: IntArray,
        val peakAmplitude: IntArray,
        val peakAmplitudeMsec: IntArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LoudnessNormalizationData

        // contentEquals compares element by element, so two distinct arrays holding the same
        // values in the same order match.
        if (!avgPerceivedPowerCoeff.contentEquals(other.avgPerceivedPowerCoeff)) return false
        if (!maxPerceivedPowerCoeff.contentEquals(other.maxPerceivedPowerCoeff)) return false
        if (!maxPerceivedPowerMsec.contentEquals(other.maxPerceivedPowerMsec)) return false
        if (!peakAmplitude.contentEquals(other.peakAmplitude)) return false
        if (!peakAmplitudeMsec.contentEquals(other.peakAmplitudeMsec)) return false

        return true
    }

    /**
     * Folds each array's content hash in the same order that equals checks them, so equal objects
     * get equal hashes.
     */
    override fun hashCode(): Int {
        var result = avgPerceivedPowerCoeff.contentHashCode()
        result = 31 * result + maxPerceivedPowerCoeff.contentHashCode()
        result = 31 * result + maxPerceivedPowerMsec.contentHashCode()
        result = 31 * result + peakAmplitude.contentHashCode()
        result = 31 * result + peakAmplitudeMsec.contentHashCode()
        return result
    }

    /**
     * Prints only the first two entries of each array, so every array must hold at least two
     * elements or this throws ArrayIndexOutOfBoundsException.
     */
    override fun toString(): String {
        return "NormalizationData[" +
                "avgPerceivedPowerCoeff: ${avgPerceivedPowerCoeff[0]}, ${avgPerceivedPowerCoeff[1]}, " +
                "maxPerceivedPowerCoeff: ${maxPerceivedPowerCoeff[0]}, ${maxPerceivedPowerCoeff[1]}, " +
                "maxPerceivedPowerMsec: ${maxPerceivedPowerMsec[0]}, ${maxPerceivedPowerMsec[1]}, " +
                "peakAmplitude: ${peakAmplitude[0]}, ${peakAmplitude[1]}, " +
                "peakAmplitudeMsec: ${peakAmplitudeMsec[0]}, ${peakAmplitudeMsec[1]}" +
                "]"
    }
}
