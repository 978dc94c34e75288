/*
 * Maps a country code to a SparseArray of bitrate values keyed by small ints, taking each value
 * from the BandwidthEstimator arrays by a per-country group index.
 */
package com.apple.android.music.playback

import android.util.SparseArray

internal object CountryBitrateTable {

    // Builds the initial bitrate estimates for the given country, falling back to the middle groups.
    fun getBitrateTable(countryCode: String): SparseArray<Long> {
        var table: IntArray? = BandwidthEstimator.bitrateTable[countryCode]
        // Unknown codes use index 2 in all four arrays; a table that is found must hold at least
        // four entries, or the indexing below throws.
        if (table == null) table = intArrayOf(2, 2, 2, 2)
        val bitrates = SparseArray<Long>(6)

        bitrates.append(0, 1000000L)
        bitrates.append(
            2,
            BandwidthEstimator.lowBitrates[table[0]]
        )
        bitrates.append(
            3,
            BandwidthEstimator.mediumBitrates[table[1]]
        )
        bitrates.append(
            4,
            BandwidthEstimator.highBitrates[table[2]]
        )
        bitrates.append(
            5,
            BandwidthEstimator.veryHighBitrates[table[3]]
        )

        // Keys 7 and 9 repeat the key-2 value, both indexed by table[0].
        bitrates.append(
            7,
            BandwidthEstimator.lowBitrates[table[0]]
        )
        bitrates.append(
            9,
            BandwidthEstimator.lowBitrates[table[0]]
        )
        return bitrates
    }
}
