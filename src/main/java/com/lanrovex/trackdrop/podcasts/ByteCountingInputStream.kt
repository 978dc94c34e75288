/*
 * Counts every byte read through the wrapped stream, by single-byte or array reads, and throws
 * IllegalArgumentException once the total passes 8,000,000.
 */
package com.lanrovex.trackdrop.podcasts

import java.io.FilterInputStream
import java.io.InputStream

// Stops reading a feed once more than 8 MB have been consumed.
internal class ByteCountingInputStream(stream: InputStream) : FilterInputStream(stream) {
    private var consumed = 0L
    override fun read(): Int = super.read().also { if (it >= 0) count(1) }
    override fun read(buffer: ByteArray, offset: Int, length: Int): Int = super.read(buffer, offset, length).also(::count)
    private fun count(bytes: Int) {
        // Only positive counts are added, since end of stream returns -1 and an empty read returns
        // 0.
        if (bytes > 0) {
            consumed += bytes
            require(consumed <= 8_000_000) { "Podcast metadata exceeds the streaming limit." }
        }
    }
}
