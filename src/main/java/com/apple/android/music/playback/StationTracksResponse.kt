/*
 * Carries either fetched tracks or an API error; the loader never sets both.
 */
package com.apple.android.music.playback

data class StationTracksResponse(
    val data: List<Track>?,
    val error: BaseMediaApiError?
)
