package com.apple.android.music.playback

import com.apple.android.music.playback.model.RadioMediaItem

/**
 * The station source as the fetch task sees it: how much to fetch, and where the station's id,
 * metadata and stream item go.
 */
interface RadioStationController {
    fun getFetchType(): Int
    fun getItemLimit(): Int
    fun getTrackLimit(): Int
    fun getRetryCount(): Int
    fun isExhausted(): Boolean
    fun onStationId(stationId: String?)
    fun onMetadata(metadata: LinkedHashMap<*, *>)
    fun onStreamItem(item: RadioMediaItem?)
}
