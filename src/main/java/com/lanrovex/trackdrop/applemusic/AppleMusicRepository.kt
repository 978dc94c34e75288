package com.lanrovex.trackdrop.applemusic

import com.lanrovex.trackdrop.core.model.AppleMusicCollection
import com.lanrovex.trackdrop.core.model.AppleMusicCollectionKind
import com.lanrovex.trackdrop.core.model.AppleMusicSong
import com.lanrovex.trackdrop.core.model.musicArtworkUrl

import org.json.JSONArray
import org.json.JSONObject

/**
 * Parses song resources; skips non-objects, items without attributes, and items missing id, title
 * or artist.
 */
private fun org.json.JSONArray.toSongs(): List<AppleMusicSong> =
    buildList {
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            // Only catalog and library songs pass; the library type also sets isInUserLibrary.
            if (item.optString("type") !in listOf("songs", "library-songs")) continue
            val attributes = item.optJSONObject("attributes") ?: continue
            val id = item.optString("id").trim()
            val title = attributes.optString("name").trim()
            val artist = attributes.optString("artistName").trim()
            if (id.isNotEmpty() && title.isNotEmpty() && artist.isNotEmpty()) {
                // A zero or negative duration becomes null, and so does a blank artwork URL.
                add(
                    AppleMusicSong(
                        id = id,
                        title = title,
                        artist = artist,
                        album = attributes.stringOrNull("albumName"),
                        artworkUrl = musicArtworkUrl(attributes.optJSONObject("artwork")?.stringOrNull("url"))?.takeIf { it.isNotBlank() },
                        durationMillis = attributes.optInt("durationInMillis").takeIf { it > 0 },
                        isrc = attributes.stringOrNull("isrc"),
                        isInUserLibrary = item.optString("type") == "library-songs",
                    ),
                )
            }
        }
    }

/**
 * Parses collections of one kind; an entry needs a non-blank id and name.
 */
private fun org.json.JSONArray.toCollections(kind: AppleMusicCollectionKind): List<AppleMusicCollection> =
    buildList {
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            val attributes = item.optJSONObject("attributes") ?: continue
            val id = item.optString("id").trim()
            val title = attributes.optString("name").trim()
            if (id.isNotEmpty() && title.isNotEmpty()) {
                // Artists join non-blank genres, e.g. "Pop, Rock"; others use artistName, then
                // curatorName; blank becomes "Apple Music".
                val subtitle = when (kind) {
                    AppleMusicCollectionKind.ARTIST -> {
                        val genres = attributes.optJSONArray("genreNames")
                        buildList {
                            if (genres != null) {
                                for (genreIndex in 0 until genres.length()) {
                                    genres.optString(genreIndex).ifBlank { null }?.let { add(it) }
                                }
                            }
                        }.joinToString(", ")
                    }
                    else -> attributes.stringOrNull("artistName")
                        ?: attributes.stringOrNull("curatorName")
                        ?: ""
                }.ifBlank { "Apple Music" }
                add(
                    AppleMusicCollection(
                        id = id,
                        kind = kind,
                        title = title,
                        subtitle = subtitle,
                        artworkUrl = musicArtworkUrl(attributes.optJSONObject("artwork")?.stringOrNull("url"))?.takeIf { it.isNotBlank() },
                        isLive = attributes.optBoolean("isLive"),
                    ),
                )
            }
        }
    }

/**
 * Null for a missing key, JSON null, blank text or the literal "null" in any case; otherwise
 * trimmed.
 */
private fun JSONObject.stringOrNull(key: String): String? {
    val raw = opt(key) ?: return null
    if (raw == JSONObject.NULL) return null
    return raw.toString().trim().takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
}
