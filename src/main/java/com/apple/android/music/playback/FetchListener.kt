package com.apple.android.music.playback

/**
 * Told of the tracks a loader fetched; an empty list means the fetch reached its limit.
 */
interface FetchListener {
    fun onTracksFetched(tracks: List<Track>)
}
