/*
 * Fetches SoundCloud mix lists and stream URLs as JSON from a worker service through
 * JsonHttpClient. search turns the reply into SoundCloudTrack values for the UI, and stream must
 * then be called for a chosen track to get the URL SoundCloudPlayer plays.
 */
package com.lanrovex.trackdrop.soundcloud

import com.lanrovex.trackdrop.core.network.JsonHttpClient
import java.net.URLEncoder

/**
 * Public SoundCloud mixes through TrackDrop's worker, which holds the SoundCloud access.
 */
class SoundCloudRepository(private val http: JsonHttpClient = JsonHttpClient()) {
    // A blank query lists the worker's top mixes.
    suspend fun search(query: String): List<SoundCloudTrack> {
        // The query is trimmed and URL-encoded; both paths cap the reply at 20 entries.
        val request = if (query.isBlank()) "top?limit=20" else "search?q=${query.trim().encoded()}&limit=20"
        // A reply without a tracks array gives an empty list, not an error.
        val tracks = http.request("$BASE/$request").optJSONArray("tracks") ?: return emptyList()
        return (0 until tracks.length()).mapNotNull { index ->
            val item = tracks.optJSONObject(index) ?: return@mapNotNull null
            // Entries without a non-blank id or title are dropped; artist may stay empty, blank
            // artwork becomes null, and playable is true when the field is absent.
            val id = item.optString("id").takeIf(String::isNotBlank) ?: return@mapNotNull null
            val title = item.optString("title").takeIf(String::isNotBlank) ?: return@mapNotNull null
            SoundCloudTrack(id, title, item.optString("artist"), item.optString("artwork_url").ifBlank { null }, item.optBoolean("playable", true))
        }
    }

    /** Resolves the track's HTTPS stream URL. */
    suspend fun stream(track: SoundCloudTrack): String {
        // Throws IllegalArgumentException before any request when the track is marked unplayable.
        require(track.playable) { "This SoundCloud mix cannot be played on TV." }
        val url = http.request("$BASE/tracks/${track.id.encoded()}/stream").optString("url")
        // A missing url field reads as an empty string and fails this check as well.
        require(url.startsWith("https://")) { "SoundCloud returned no secure stream for this mix." }
        return url
    }

    private fun String.encoded(): String = URLEncoder.encode(this, Charsets.UTF_8.name())

    private companion object {
        const val BASE = "https://trackdrop-stats.example/api/v1/soundcloud"
    }
}
