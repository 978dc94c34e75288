/*
 * Wraps the tracks parsed from a station response; null when parsing produced no list.
 */
package com.apple.android.music.playback

data class StationTracksEntity(val mediaItems: List<Track>?) : ApiResponseData
