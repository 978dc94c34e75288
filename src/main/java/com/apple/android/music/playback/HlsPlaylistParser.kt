/*
 * Parses HLS playlist text held in memory with PlaylistParser. It extracts either the last media
 * segment's location and key attributes, or the variant streams of a master playlist. Both
 * functions wrap the string in a ByteArrayInputStream, parse it against VariantPlaylist.EMPTY, and
 * check the result type before using it.
 */
package com.apple.android.music.playback

import android.net.Uri
import java.io.ByteArrayInputStream
import java.io.IOException
import java.util.LinkedHashMap

/**
 * Static utility to parse HLS playlists.
 */
object HlsPlaylistParser {

    /**
     * Parses the given HLS media playlist content and describes its last segment,
     * together with the key attributes of its first segment.
     * @return the playlist data, or null if the content is not a media playlist with segments.
     */
    @Throws(IOException::class)
    fun parseLastSegment(uri: Uri, masterPlaylist: String): HlsPlaylistData? {
        var firstSegment: MediaSegment? = null
        var lastSegment: MediaSegment? = null
        val playlistParser = PlaylistParser(
            VariantPlaylist.EMPTY, true
        )
        // Kotlin's toByteArray encodes the text as UTF-8.
        val playlistStream = ByteArrayInputStream(masterPlaylist.toByteArray())
        val mediaPlaylist: MediaPlaylist
        val playlist = playlistParser.parse(uri, playlistStream)
        // A master playlist or any other non-media result returns null instead of throwing.
        if (playlist !is MediaPlaylist) return null
        mediaPlaylist = playlist
        if (mediaPlaylist.segments.size > 0) {
            firstSegment = mediaPlaylist.segments[0]
            lastSegment = mediaPlaylist.segments[mediaPlaylist.segments.size - 1]
        }
        if (lastSegment != null) {
            // The end time of the last segment; for example, a start of 170000000 µs plus a
            // duration of 10000000 µs gives 180000000.
            val start = (lastSegment.relativeStartTimeUs
                    + lastSegment.durationUs)
            val location = lastSegment.url
            var segmentUri: String? = lastSegment.url
            // Resolved against the playlist URI so that relative entries become absolute, while
            // location keeps the raw text.
            segmentUri = UrlResolver.resolve(uri.toString(), segmentUri!!).toString()
            // Null key attributes are replaced with empty strings.
            val keyFormat = if (lastSegment.keyFormat != null) lastSegment.keyFormat else ""
            val method = if (lastSegment.encryptionMethod != null) lastSegment.encryptionMethod else ""
            val iv = if (lastSegment.encryptionIV != null) lastSegment.encryptionIV else ""
            // firstSegment is set together with lastSegment, so it is non-null here.
            val startKeyFormat = if (firstSegment!!.keyFormat != null) firstSegment!!.keyFormat else ""
            val startMethod = if (firstSegment!!.encryptionMethod != null) firstSegment!!.encryptionMethod else ""
            val startIv = if (firstSegment!!.encryptionIV != null) firstSegment!!.encryptionIV else ""
            return HlsPlaylistData(
                location, segmentUri, start, keyFormat,
                method, iv, startKeyFormat, startMethod, startIv
            )
        }
        return null
    }

    /**
     * Parses the given HLS master playlist content and maps each variant stream,
     * except downmix and binaural ones, to its format.
     */
    @Throws(IOException::class)
    fun parseVariantStreams(
        uri: Uri,
        masterPlaylist: String
    ): LinkedHashMap<Uri, HlsFormat> {
        var streams = LinkedHashMap<Uri, HlsFormat>()
        val playlistParser = PlaylistParser(
            VariantPlaylist.EMPTY, true
        )
        val playlistStream = ByteArrayInputStream(masterPlaylist.toByteArray())
        val playlist = playlistParser.parse(uri, playlistStream)
        // A result that is not a variant playlist gives an empty map.
        if (playlist !is VariantPlaylist) return streams
        for (variant in playlist.variants) {
            // Case-sensitive substring checks on the audio group id; a null id keeps the variant.
            val isDownMix = variant.audioGroupId != null && variant.audioGroupId!!
                .contains("downmix")
            val isBinaural = variant.audioGroupId != null && variant.audioGroupId!!
                .contains("binaural")
            if (!isDownMix && !isBinaural) {
                // LinkedHashMap keeps playlist order, and a repeated URL overwrites the earlier
                // format while keeping its first position.
                streams[variant.url] = HlsFormat(
                    variant.format.bitrate,
                    variant.format.sampleRate,
                    if (variant.audioGroupId != null) variant.audioGroupId else "",
                    if (variant.format.codecs != null) variant.format.codecs else ""
                )
            }
        }
        return streams
    }

}
