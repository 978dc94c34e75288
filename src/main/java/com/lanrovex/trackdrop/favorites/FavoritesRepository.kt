/*
 * Syncs a signed-in user's favorite songs and playlists with a remote HTTP service and keeps a
 * local copy for offline use. loadLibrary fetches songs, then playlists, enriches every song in
 * one batch through AppleMusicRepository, writes the results to the cache DAO, and falls back to
 * the cached copy if any step throws. Each mutating call goes through authenticated() for a bearer
 * token and profile, then sends one request that names the user in the query string or the JSON
 * body. Private extensions at the bottom parse loosely shaped JSON and build the identity
 * parameters.
 */
package com.lanrovex.trackdrop.favorites

import android.util.Log
import com.lanrovex.trackdrop.account.AccountRepository
import com.lanrovex.trackdrop.account.AccountState
import com.lanrovex.trackdrop.applemusic.AppleMusicRepository
import com.lanrovex.trackdrop.core.model.AppleMusicSong
import com.lanrovex.trackdrop.core.model.TrackDropPlaylist
import com.lanrovex.trackdrop.core.model.TrackDropProfile
import com.lanrovex.trackdrop.core.model.musicArtworkUrl
import com.lanrovex.trackdrop.core.network.JsonHttpClient
import com.lanrovex.trackdrop.core.storage.TrackDropCacheDao
import com.lanrovex.trackdrop.core.storage.song
import java.net.URLEncoder
import java.time.Instant
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no mutable state of its own; every call reads the current token and account state afresh
 * from AccountRepository.
 */
class FavoritesRepository(
    private val http: JsonHttpClient,
    private val account: AccountRepository,
    private val cache: TrackDropCacheDao,
    private val appleMusic: AppleMusicRepository
) {
    /**
     * fromCache is true only when the network path failed and the cache still held at least one
     * song or playlist.
     */
    data class LibraryLoad(
        val songs: List<AppleMusicSong>,
        val playlists: List<TrackDropPlaylist>,
        val fromCache: Boolean
    )

    suspend fun loadLibrary(): LibraryLoad {
        val profile = signedInProfile()
        /**
         * The profile and cache scope are resolved outside the try, so a missing account or
         * identity throws directly with no cache fallback.
         */
        val cacheKey = profile.cacheScope()
        return try {
            val songs = fetchSongs()
            val playlists = fetchPlaylists()

            // Enrich all songs (top-level and in playlists) in one batch
            val allSongs = (songs + playlists.flatMap { it.songs }).distinctBy { it.id to it.isLibrary }
            val enrichedAllSongs = appleMusic.enrichSongMetadata(allSongs)

            // Build a map for quick lookup
            val enrichmentMap = enrichedAllSongs.associateBy { it.id to it.isLibrary }

            // Apply enrichment back to the songs collection
            val enrichedSongs = songs.map { song -> enrichmentMap[song.id to song.isLibrary] ?: song }

            // Apply enrichment back to the playlists
            val enrichedPlaylists = playlists.map { playlist ->
                val enrichedPlaylistSongs = playlist.songs.map { song ->
                    enrichmentMap[song.id to song.isLibrary] ?: song
                }

                // Backfill playlist artwork: favor explicit playlist URL, then songs
                val playlistArtwork = playlist.artworkUrl.musicArtworkUrl()
                    ?: enrichedPlaylistSongs.firstNotNullOfOrNull { it.artworkUrl.musicArtworkUrl() }

                playlist.copy(
                    songs = enrichedPlaylistSongs,
                    artworkUrl = playlistArtwork
                )
            }

            // Songs are cached under a "favorites:" prefix while playlists use the bare scope,
            // e.g. userId "42" gives "favorites:user:42" and "user:42".
            cache.replaceSongs("favorites:$cacheKey", enrichedSongs)
            cache.replacePlaylists(cacheKey, enrichedPlaylists)
            Log.i(
                "TrackDropLibrary",
                "songs=${enrichedSongs.size} songArtwork=${enrichedSongs.count { it.artworkUrl != null }} " +
                    "playlists=${enrichedPlaylists.size} playlistArtwork=${enrichedPlaylists.count { it.artworkUrl != null }}"
            )
            LibraryLoad(enrichedSongs, enrichedPlaylists, fromCache = false)
        } catch (error: Throwable) {
            // Cancellation is rethrown so that a cancelled coroutine is not turned into a cache
            // load.
            if (error is CancellationException) throw error
            val cachedSongs = cache.songs("favorites:$cacheKey").map { it.song() }
            val cachedPlaylists = cachedPlaylists(cacheKey)
            // When both cached lists are empty, the original error propagates, so an offline first
            // launch reports the failure instead of showing an empty library.
            if (cachedSongs.isNotEmpty() || cachedPlaylists.isNotEmpty()) {
                LibraryLoad(cachedSongs, cachedPlaylists, fromCache = true)
            } else {
                throw error
            }
        }
    }

    suspend fun addSong(song: AppleMusicSong) {
        val (token, profile) = authenticated()
        http.request(
            "$WORKER/favorites/songs",
            method = "POST",
            headers = bearer(token),
            body = song.payload(profile)
        )
    }

    suspend fun removeSong(songId: String) {
        val (token, profile) = authenticated()
        http.request(
            "$WORKER/favorites/songs/${songId.encoded()}?${profile.identityQuery()}",
            method = "DELETE",
            headers = bearer(token)
        )
    }

    suspend fun savePlaylist(playlist: TrackDropPlaylist): TrackDropPlaylist {
        val (token, profile) = authenticated()
        // Both timestamps get the same instant, in the ISO-8601 form that Instant.toString
        // produces.
        val now = Instant.now().toString()
        http.request(
            "$WORKER/native-playlists",
            method = "POST",
            headers = bearer(token),
            body = JSONObject().apply {
                put("playlistID", playlist.id)
                put("playlistName", playlist.name)
                put("artworkUrl", playlist.artworkUrl)
                put("sourceArtworkUrl", playlist.artworkUrl)
                put("createdAt", now)
                put("updatedAt", now)
                // Each song is sent with its list index as position, so list order decides the
                // stored order.
                put("songs", JSONArray().also { array ->
                    playlist.songs.forEachIndexed { index, song ->
                        array.put(
                            JSONObject().apply {
                                put("appleMusicId", song.id)
                                put("title", song.title)
                                put("artist", song.artist)
                                put("album", song.album)
                                put("artworkUrl", song.artworkUrl)
                                put("sourceArtworkUrl", song.artworkUrl)
                                put("position", index)
                            }
                        )
                    }
                })
                profile.addIdentity(this)
                // The full song list is always sent; addToPlaylist and removeFromPlaylist edit the
                // list locally and resend it through this method.
                put("allowSongRemoval", true)
            }
        )
        // Returns the argument unchanged; the response body is not read.
        return playlist
    }

    /**
     * A blank or whitespace-only name falls back to the default after trimming; the id is a fresh
     * random UUID and the artwork is taken from the first song.
     */
    suspend fun createPlaylist(name: String, song: AppleMusicSong): TrackDropPlaylist =
        savePlaylist(
            TrackDropPlaylist(
                id = UUID.randomUUID().toString(),
                name = name.trim().ifEmpty { "My TrackDrop Playlist" },
                songs = listOf(song),
                artworkUrl = song.artworkUrl
            )
        )

    /**
     * distinctBy keeps the first occurrence, so adding a song that is already present leaves the
     * list and its order unchanged.
     */
    suspend fun addToPlaylist(song: AppleMusicSong, playlist: TrackDropPlaylist) =
        savePlaylist(playlist.copy(songs = (playlist.songs + song).distinctBy { it.id }))

    /**
     * Removes every entry with a matching id, including duplicates.
     */
    suspend fun removeFromPlaylist(songId: String, playlist: TrackDropPlaylist) =
        savePlaylist(playlist.copy(songs = playlist.songs.filterNot { it.id == songId }))

    suspend fun deletePlaylist(playlistId: String) {
        val (token, profile) = authenticated()
        http.request(
            "$WORKER/native-playlists/${playlistId.encoded()}?${profile.identityQuery()}",
            method = "DELETE",
            headers = bearer(token)
        )
    }

    private suspend fun fetchSongs(): List<AppleMusicSong> {
        val (token, profile) = authenticated()
        val response = http.request(
            "$WORKER/favorites/songs?${profile.identityQuery()}",
            headers = bearer(token)
        )
        // Accepts the list under either "items" or "favorites" and treats a response with neither
        // as empty.
        return (response.optJSONArray("items") ?: response.optJSONArray("favorites") ?: JSONArray()).songs()
    }

    private suspend fun fetchPlaylists(): List<TrackDropPlaylist> {
        val (token, profile) = authenticated()
        val response = http.request(
            "$WORKER/native-playlists?${profile.identityQuery()}",
            headers = bearer(token)
        )
        val playlists = response.optJSONArray("items") ?: JSONArray()
        return buildList {
            for (index in 0 until playlists.length()) {
                val playlist = playlists.optJSONObject(index) ?: continue
                add(
                    TrackDropPlaylist(
                        id = playlist.optString("id").takeIf(String::isNotBlank) ?: continue,
                        name = playlist.optString("name", "TrackDrop Playlist"),
                        songs = (playlist.optJSONArray("songs") ?: JSONArray()).playlistSongs(),
                        artworkUrl = playlist.value("artwork_url", "artworkUrl").musicArtworkUrl()
                            ?: playlist.value("source_artwork_url", "sourceArtworkUrl").musicArtworkUrl()
                    )
                )
            }
        }
    }

    /**
     * Rebuilds each playlist from its cached header plus its own song rows, one DAO query per
     * playlist.
     */
    private suspend fun cachedPlaylists(cacheKey: String): List<TrackDropPlaylist> =
        cache.playlistHeaders(cacheKey).map { header ->
            TrackDropPlaylist(
                id = header.playlistId,
                name = header.name,
                songs = cache.playlistSongs(cacheKey, header.playlistId).map { it.song() },
                artworkUrl = header.artworkUrl
            )
        }

    /**
     * The token is checked first, so a missing token produces the sign-in message even if account
     * restoration is still pending.
     */
    private fun authenticated(): Pair<String, TrackDropProfile> {
        val token = account.accessToken
            ?: error("Sign in with Apple before syncing TrackDrop favorites.")
        return token to signedInProfile()
    }

    private fun signedInProfile(): TrackDropProfile =
        (account.state.value as? AccountState.SignedIn)?.profile
            ?: error("TrackDrop account restoration has not completed.")

    private fun bearer(token: String) = mapOf("Authorization" to "Bearer $token")

    private companion object {
        const val WORKER = "https://trackdrop-stats.example/api/v1"
    }
}

/**
 * userId takes precedence over appleUserId; with userId "42" and appleUserId "abc" the scope is
 * "user:42".
 */
private fun TrackDropProfile.cacheScope(): String = when {
    !userId.isNullOrBlank() -> "user:$userId"
    !appleUserId.isNullOrBlank() -> "apple:$appleUserId"
    else -> error("TrackDrop account has no verified server identity.")
}

/**
 * Uses the same precedence as cacheScope, so the query and the cache scope refer to the same
 * identity.
 */
private fun TrackDropProfile.identityQuery(): String = when {
    !userId.isNullOrBlank() -> "user_id=${userId.encoded()}"
    !appleUserId.isNullOrBlank() -> "apple_user_id=${appleUserId.encoded()}"
    else -> error("TrackDrop account has no verified server identity.")
}

/**
 * Unlike identityQuery, this sends every non-blank field, including both ids when both are set.
 */
private fun TrackDropProfile.addIdentity(json: JSONObject) {
    json.putIfPresent("userID", userId)
    json.putIfPresent("appleUserID", appleUserId)
    json.putIfPresent("displayName", displayName)
    json.putIfPresent("avatarUrl", avatarUrl)
}

private fun AppleMusicSong.payload(profile: TrackDropProfile): JSONObject =
    JSONObject().apply {
        put("appleMusicId", id)
        put("isrc", isrc)
        put("title", title)
        put("artist", artist)
        put("album", album)
        put("artworkUrl", artworkUrl)
        // A null durationMs or isrc leaves the key out of the body, because org.json put with a
        // null value removes the key.
        put("durationMs", durationMs)
        profile.addIdentity(this)
    }

/**
 * Skips items that lack an id, title or artist; ids are read from snake_case first, then
 * camelCase.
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
 * Applies the same skipping rules as songs(), but never reads a duration or an isrc.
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
 * Returns the first usable value among the names, in order; JSON null, blank strings and the
 * literal "null" count as absent, e.g. {"apple_music_id":" ","appleMusicId":"99"} yields "99", and
 * numbers come back as their string form.
 */
private fun JSONObject.value(vararg names: String): String? =
    names.firstNotNullOfOrNull { name ->
        opt(name)?.takeIf { it != JSONObject.NULL }?.toString()?.trim()
            ?.takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
    }

/**
 * Prefers the explicit artwork fields and uses the source artwork only when musicArtworkUrl
 * returns null for them.
 */
private fun JSONObject.artwork(): String? =
    musicArtworkUrl(value("artwork_url", "artworkUrl"))
        ?: musicArtworkUrl(value("source_artwork_url", "sourceArtworkUrl"))

private fun JSONObject.putIfPresent(name: String, value: String?) {
    if (!value.isNullOrBlank()) put(name, value)
}

/**
 * Uses form encoding, so "a b/c" becomes "a+b%2Fc".
 */
private fun String.encoded(): String = URLEncoder.encode(this, Charsets.UTF_8.name())
