/*
 * Serves as the FetchResult for one station. parseTracksResponse records the station's stream URL.
 * For live radio it then builds a FairPlayRadioMediaItem and returns no tracks; otherwise it
 * passes the stream to ResponseParser.parseTracks. getStreamUrl and getMediaItem return null until
 * parseTracksResponse has run.
 */
package com.apple.android.music.playback

import com.apple.android.music.playback.model.FairPlayRadioMediaItem
import com.apple.android.music.playback.model.RadioMediaItem
import java.io.IOException
import java.io.InputStream

/**
 * Parses radio playback responses. For live radio no tracks are parsed;
 * the media item is created from the station instead.
 */
class RadioPlaybackResponseParser(
        val station: PlayerRadioStation
) : FetchResult {
    private var streamUrl: String? = null
    private var mediaItem: RadioMediaItem? = null
    private val data = LinkedHashMap<Any, Any>()

    override fun getAttributes(): LinkedHashMap<Any, Any> {
        return data
    }

    override fun getStreamUrl(): String? {
        return streamUrl
    }

    override fun getMediaItem(): RadioMediaItem? {
        return mediaItem
    }

    override fun getStationId(): String? = station.id

    @Throws(IOException::class)
    override fun parseTracksResponse(raw: Any?): List<Any> {
        // Any value that is not an InputStream, null included, is rejected before any state
        // changes.
        if (raw !is InputStream) {
            throw IllegalArgumentException("MusicKitRadioPlaybackResponseParser::parseTracksResponse invalid request type $raw")
        }
        streamUrl = station.getStreamUrl()
        if (station.isLiveRadio) {
            mediaItem = FairPlayRadioMediaItem(station)
            return emptyList()
        }

        return ResponseParser.parseTracks(raw)
    }

}
