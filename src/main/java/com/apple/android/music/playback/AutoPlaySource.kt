package com.apple.android.music.playback

import com.apple.android.music.playback.model.RadioMediaItem
import java.io.InputStream

/**
 * The parser of an auto-play provider: its fetched items are tracks, never a radio stream.
 */
class AutoPlaySource : FetchResult {
    private val attributes = LinkedHashMap<Any, Any>()

    override fun getAttributes() = attributes

    override fun getStreamUrl(): String? = null

    override fun getMediaItem(): RadioMediaItem? = null

    override fun getStationId(): String? = null

    override fun parseTracksResponse(raw: Any?): List<Any> = ResponseParser.parseTracks(raw as InputStream)
}
