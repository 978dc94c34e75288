package com.apple.android.music.playback

import java.io.IOException
import java.io.InputStream

/**
 * Reads a station's next-tracks answer. A live station has a stream URL instead of tracks.
 */
interface StationTracksParser {
    val streamUrl: String?

    @Throws(IOException::class)
    fun parse(inputStream: InputStream): List<Track>?
}
