package com.lanrovex.trackdrop.favorites

import com.lanrovex.trackdrop.core.model.AppleMusicSong
import com.lanrovex.trackdrop.core.model.TrackDropProfile
import com.lanrovex.trackdrop.core.model.musicArtworkUrl
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * userId takes precedence over appleUserId, and the prefix keeps the two id spaces from colliding
 * in the cache. Throws IllegalStateException when neither is set.
 */
private fun TrackDropProfile.cacheScope(): String = when {
    !userId.isNullOrBlank() -> "user:$userId"
    !appleUserId.isNullOrBlank() -> "apple:$appleUserId"
    else -> error("TrackDrop account has no verified server identity.")
}

/**
 * Uses the same precedence as cacheScope, so only one id is ever sent. URLEncoder form-encodes the
 * value, so "a b" becomes "a+b".
 */
private fun TrackDropProfile.identityQuery(): String = when {
    !userId.isNullOrBlank() -> "user_id=${userId.encoded()}"
    !appleUserId.isNullOrBlank() -> "apple_user_id=${appleUserId.encoded()}"
    else -> error("TrackDrop account has no verified server identity.")
}

/**
 * Unlike identityQuery, this sends both ids when present. Blank values are left out rather than
 * sent empty.
 */
private fun TrackDropProfile.addIdentity(json: JSONObject) {
    json.putIfPresent("userID", userId)
    json.putIfPresent("appleUserID", appleUserId)
    json.putIfPresent("displayName", displayName)
    json.putIfPresent("avatarUrl", avatarUrl)
}

/**
 * org.json drops a key whose value is null, so a missing isrc or album is simply absent from the
 * payload.
 */
private fun AppleMusicSong.payload(profile: TrackDropProfile): JSONObject =
    JSONObject().apply {
        put("appleMusicId", id)
        put("isrc", isrc)
        put("title", title)
        put("artist", artist)
        put("album", album)
        put("artworkUrl", artworkUrl)
        put("durationMs", durationMs)
        profile.addIdentity(this)
    }

/**
 * Entries without an id, title or artist are skipped silently. A duration of 0 or less becomes
 * null, and an "i." id prefix marks the song preview-only.
 */
private fun JSONArray.songs(): List<AppleMusicSong> = buildList {
    for (index in 0 until length()) {
        val item = optJSONObject(index) ?: continue
        val id = item.value("apple_music_id", "appleMusicId") ?: continue
        val title = item.value("title") ?: continue
        val artist = item.value("artist") ?: continue
        add(
            AppleMusicSong(
                id = id,
                title = title,
                artist = artist,
                album = item.value("album"),
                artworkUrl = item.artwork(),
                durationMs = item.optInt("duration_ms").takeIf { it > 0 },
                isrc = item.value("isrc"),
                previewOnly = id.startsWith("i."),
            ),
        )
    }
}

/**
 * This matches songs, except that duration and isrc are never read.
 */
private fun JSONArray.playlistSongs(): List<AppleMusicSong> = buildList {
    for (index in 0 until length()) {
        val item = optJSONObject(index) ?: continue
        val id = item.value("apple_music_id", "appleMusicId") ?: continue
        val title = item.value("title") ?: continue
        val artist = item.value("artist") ?: continue
        add(
            AppleMusicSong(
                id = id,
                title = title,
                artist = artist,
                album = item.value("album"),
                artworkUrl = item.artwork(),
                durationMs = null,
                previewOnly = id.startsWith("i."),
            ),
        )
    }
}

/**
 * The first name with a usable value wins. JSON null, blank text and a literal "null" in any case
 * all count as absent, and values are trimmed.
 */
private fun JSONObject.value(vararg names: String): String? =
    names.firstNotNullOfOrNull { name ->
        opt(name)?.takeIf { it != JSONObject.NULL }?.toString()?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
    }

/**
 * The source artwork is used only when the primary value is missing or musicArtworkUrl rejects it.
 */
private fun JSONObject.artwork(): String? =
    musicArtworkUrl(value("artwork_url", "artworkUrl"))
        ?: musicArtworkUrl(value("source_artwork_url", "sourceArtworkUrl"))

private fun JSONObject.putIfPresent(name: String, value: String?) {
    if (!value.isNullOrBlank()) put(name, value)
}

private fun String.encoded(): String = URLEncoder.encode(this, Charsets.UTF_8.name())
