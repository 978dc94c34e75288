/*
 * Talks to the Apple Music web API for charts, recommendations, search, library pages, stations
 * and song metadata, and holds the tokens and storefront those calls need. Every Apple Music
 * request carries a developer token that is fetched from DEVELOPER_TOKEN_URL and kept in memory
 * after the first success. Personal endpoints also send the user token that
 * handleAuthorizationResult saves in the secure store. Storefront-scoped catalog paths resolve the
 * storefront lazily and cache it. Catalog song lists go through cachedSongLoad, which writes fresh
 * results to the DAO and serves the stored rows when the network fails, while metadata enrichment
 * uses an in-memory LRU. The private extensions at the end turn API JSON arrays into songs and
 * collections.
 */
package com.lanrovex.trackdrop.applemusic

import android.content.Intent
import android.util.Log
import android.util.LruCache
import com.lanrovex.trackdrop.core.model.AppleMusicCollection
import com.lanrovex.trackdrop.core.model.AppleMusicCollectionKind
import com.lanrovex.trackdrop.core.model.AppleMusicRecommendationRail
import com.lanrovex.trackdrop.core.model.AppleMusicSearchResults
import com.lanrovex.trackdrop.core.model.AppleMusicSong
import com.lanrovex.trackdrop.core.model.musicArtworkUrl
import com.lanrovex.trackdrop.core.network.JsonHttpClient
import com.lanrovex.trackdrop.core.storage.SecureTokenStore
import com.lanrovex.trackdrop.core.storage.TrackDropCacheDao
import com.lanrovex.trackdrop.core.storage.song
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.CancellationException

class AppleMusicRepository(
    private val http: JsonHttpClient,
    private val secureStore: SecureTokenStore,
    private val authorizationClient: AppleMusicAuthorizationClient,
    private val cache: TrackDropCacheDao
) {
    /**
     * MUSIC_USER_TOKEN is the secure-store key for the user token. DEVELOPER_TOKEN_URL is the one
     * request sent without Apple headers.
     */
    private companion object {
        const val MUSIC_USER_TOKEN = "appleMusic.userToken"
        const val DEVELOPER_TOKEN_URL = "https://api.backend.example/api/v1/apple-music/developer-token"
    }

    /**
     * One page of a library listing: the raw item array plus the next-page path, or null when
     * there is none.
     */
    data class LibraryPage(val data: JSONArray, val next: String?)

    /**
     * Read from the secure store on every access, so a token saved by handleAuthorizationResult is
     * seen immediately.
     */
    val musicUserToken: String? get() = secureStore.get(MUSIC_USER_TOKEN)
    /**
     * Filled by developerToken() after its first successful fetch and kept for the lifetime of
     * this instance.
     */
    private var cachedDeveloperToken: String? = null
    /**
     * Exposes the cached token without fetching; it stays null until developerToken() has
     * succeeded once.
     */
    val readyDeveloperToken: String? get() = cachedDeveloperToken
    val encodedStorefront: String? get() = secureStore.get("appleMusic.encodedStorefront")
    /**
     * Holds per-song details found by enrichSongMetadata, keyed by its key() function. It keeps at
     * most 600 entries and evicts the least recently used.
     */
    private val metadata = LruCache<String, AppleMusicSong>(600)
    /**
     * Set by storefront() or handleAuthorizationResult. Once set, later storefront() calls return
     * it without any request.
     */
    private var cachedStorefront: String? = null

    /**
     * Trying developerToken() here may hit the network when no token is cached yet.
     */
    suspend fun availability(): AppleMusicAvailability {
        val token = runCatching { developerToken() }.isSuccess
        // True when no user token exists; the flag passed into the result is its negation.
        val user = musicUserToken.isNullOrBlank()
        // Checks run in priority order: a missing SDK outranks a missing developer token, which
        // outranks a missing user authorization.
        val message = when {
            !authorizationClient.isSdkAvailable -> "MusicKit configuration required"
            !token -> "Apple Music developer token is unavailable"
            user -> "Authorize Apple Music to unlock playback and personalized music"
            else -> "Apple Music connected"
        }
        return AppleMusicAvailability(authorizationClient.isSdkAvailable, token, !user, message)
    }

    /**
     * Fetches the developer token first, so this throws if the token endpoint fails.
     */
    suspend fun authorizationIntent(): Intent? = authorizationClient.authorizationIntent(developerToken())
    /**
     * On success, saves the user token and any storefront values. The storefront is also cached in
     * memory so storefront() skips its lookup. A failed result is passed on with nothing stored.
     */
    fun handleAuthorizationResult(data: Intent): Result<Unit> = authorizationClient.handleResult(data).map { result ->
        secureStore.put(MUSIC_USER_TOKEN, result.userToken)
        result.storefront?.let { secureStore.put("appleMusic.storefront", it); cachedStorefront = it }
        result.encodedStorefront?.let { secureStore.put("appleMusic.encodedStorefront", it) }
    }

    /**
     * Only the first songs chart is read. A failure falls back to the rows last stored under the
     * catalog:charts scope.
     */
    suspend fun charts(): CatalogSongLoad = cachedSongLoad("catalog:charts") {
        val token = developerToken()
        val sid = storefront()
        val json = http.request(
            "https://api.music.apple.com/v1/catalog/$sid/charts?types=songs&limit=20",
            headers = appleHeaders(token)
        )
        json.optJSONObject("results")?.optJSONArray("songs")?.optJSONObject(0)?.optJSONArray("data")?.toSongs().orEmpty()
    }

    suspend fun recommendations(): CatalogSongLoad {
        // Without a user token, this returns an empty, non-cached load instead of calling the
        // personal endpoint.
        val userToken = musicUserToken ?: return CatalogSongLoad(emptyList(), fromCache = false)
        // The cache scope is keyed by a short hash of the user token, never the token itself.
        val scope = "personalized:" + MessageDigest.getInstance("SHA-256")
            .digest(userToken.toByteArray()).take(12).joinToString("") { "%02x".format(it) } + ":recommendations"
        // The 12 digest bytes become 24 hex characters, so each account gets its own cached rows.
        // Each rail's contents are flattened in order, duplicates by id are dropped, and the first
        // 20 are kept.
        return cachedSongLoad(scope) {
            val token = developerToken()
            val json = http.request(
                "https://api.music.apple.com/v1/me/recommendations?limit=10",
                headers = appleHeaders(token, userToken)
            )
            (json.optJSONArray("data") ?: JSONArray()).let { rails ->
                List(rails.length()) { index ->
                    rails.optJSONObject(index)?.optJSONObject("relationships")
                        ?.optJSONObject("contents")?.optJSONArray("data")
                        ?.toSongs().orEmpty()
                }.flatten().distinctBy { it.id }.take(20)
            }
        }
    }


    /**
     * Unlike recommendations(), this result is not cached, and network errors propagate to the
     * caller.
     */
    suspend fun recommendationRails(): List<AppleMusicRecommendationRail> {
        val userToken = musicUserToken ?: return emptyList()
        val token = developerToken()
        val headers = appleHeaders(token, userToken)
        val json = http.request(
            "https://api.music.apple.com/v1/me/recommendations?limit=10&include=contents",
            headers = headers
        )
        // Shared by the nested functions below; collect() stops adding once it reaches 12 rails.
        val rails = mutableListOf<AppleMusicRecommendationRail>()
        // Caps the number of follow-up requests for groups whose contents are only linked.
        var remainingFetches = 12

        // Prefers contents embedded in the group. Otherwise it follows the group's href, but only
        // for paths under /v1/me/recommendations/ with no dot-dot or scheme, and only while the
        // fetch budget lasts.
        suspend fun resolveContents(group: JSONObject): JSONArray {
            val relationship = group.optJSONObject("relationships")?.optJSONObject("contents")
            val nested = relationship?.optJSONArray("data")
            if (nested != null && nested.length() > 0) return nested
            val href = relationship?.optString("href").orEmpty()
            // The budget is decremented only when the path checks pass, because || stops early.
            // Starting at 12, the twelfth fetch sees 1 and proceeds; the thirteenth sees 0 and
            // gets an empty array.
            if (!href.startsWith("/v1/me/recommendations/") || href.contains("..") || href.contains("://") || remainingFetches-- <= 0) return JSONArray()
            return http.request("https://api.music.apple.com$href", headers = headers).optJSONArray("data")
                ?: JSONArray()
        }

        // Walks a recommendation group and its nested personal-recommendation groups. Depths 0, 1
        // and 2 are visited; deeper groups, and any group met once 12 rails exist, are ignored.
        suspend fun collect(group: JSONObject, depth: Int) {
            if (depth > 2 || rails.size >= 12) return
            val contents = resolveContents(group)
            // Collections are built in album, playlist, station order, and each kind keeps only
            // items whose type equals that kind's apiPath.
            val collections = buildList {
                listOf(
                    AppleMusicCollectionKind.ALBUM,
                    AppleMusicCollectionKind.PLAYLIST,
                    AppleMusicCollectionKind.STATION
                ).forEach { kind ->
                    val filtered = JSONArray()
                    for (index in 0 until contents.length()) {
                        val item = contents.optJSONObject(index) ?: continue
                        if (item.optString("type") == kind.apiPath) filtered.put(item)
                    }
                    addAll(filtered.toCollections(kind))
                }
            }
            // Songs come from the same contents; toSongs keeps only song and library-song items.
            val songs = contents.toSongs()
            val attributes = group.optJSONObject("attributes")
            // Title fallback runs from the display title, to the name, to a fixed default,
            // skipping blank values at each step.
            val title = attributes?.optJSONObject("title")?.optString("stringForDisplay")?.takeIf { it.isNotBlank() }
                ?: attributes?.optString("name")?.takeIf { it.isNotBlank() }
                ?: "Recommended for you"
            // A group with neither songs nor collections adds no rail, but it is still scanned for
            // nested groups below.
            if (songs.isNotEmpty() || collections.isNotEmpty()) {
                rails += AppleMusicRecommendationRail(
                    id = group.optString("id"),
                    title = title,
                    songs = songs,
                    collections = collections.distinctBy { "${it.kind}:${it.id}" }.take(24)
                )
            }
            // Recursion runs after this group's rail is added, so a parent's rail comes before its
            // children's rails.
            for (index in 0 until contents.length()) {
                val nested = contents.optJSONObject(index) ?: continue
                if (nested.optString("type") == "personal-recommendation") collect(nested, depth + 1)
            }
        }

        // Top-level groups are processed in API order, starting at depth 0.
        val data = json.optJSONArray("data") ?: JSONArray()
        for (index in 0 until data.length()) {
            data.optJSONObject(index)?.let { collect(it, 0) }
        }
        Log.i("TrackDropCatalog", "recommendationRails=${rails.size} collections=${rails.sumOf { it.collections.size }} songs=${rails.sumOf { it.songs.size }}")
        return rails
    }

    /**
     * Tops up the rail songs with tracks from up to four non-station collections. For example, 10
     * rail songs plus 6 from each collection give 10, 16, 22, 28. The fourth collection is skipped
     * because 28 is not under 24, and the result is trimmed to 24 distinct ids.
     */
    suspend fun recommendationSongs(rails: List<AppleMusicRecommendationRail>): CatalogSongLoad {
        val songs = rails.flatMap { it.songs }.toMutableList()
        var fromCache = false
        rails.flatMap { it.collections }
            .filter { it.kind != AppleMusicCollectionKind.STATION }
            .take(4)
            .forEach { collection ->
                if (songs.size < 24) runCatching { collectionSongs(collection) }.getOrNull()?.let { load ->
                    songs += load.songs.take(6)
                    // The result counts as cached if any collection load fell back to stored rows.
                    fromCache = fromCache || load.fromCache
                }
            }
        return CatalogSongLoad(songs.distinctBy { it.id }.take(24), fromCache)
    }

    /**
     * A blank query returns empty results without a request. The user token is sent when present
     * but is not required.
     */
    suspend fun search(query: String): AppleMusicSearchResults {
        if (query.isBlank()) return AppleMusicSearchResults()
        val token = developerToken()
        val encoded = URLEncoder.encode(query.trim(), Charsets.UTF_8.name())
        val json = http.request(
            "https://api.music.apple.com/v1/catalog/${storefront()}/search?types=songs,albums,artists,playlists&limit=20&term=$encoded",
            headers = appleHeaders(token, musicUserToken)
        )
        // A missing results object yields four empty lists.
        val results = json.optJSONObject("results") ?: JSONObject()
        return AppleMusicSearchResults(
            results.optJSONObject("songs")?.optJSONArray("data")?.toSongs().orEmpty(),
            results.optJSONObject("albums")?.optJSONArray("data")?.toCollections(AppleMusicCollectionKind.ALBUM).orEmpty(),
            results.optJSONObject("playlists")?.optJSONArray("data")?.toCollections(AppleMusicCollectionKind.PLAYLIST).orEmpty(),
            results.optJSONObject("artists")?.optJSONArray("data")?.toCollections(AppleMusicCollectionKind.ARTIST).orEmpty()
        )
    }

    /**
     * Library collections read one uncached page of up to 100 tracks, and later pages are not
     * followed. Artists load their top songs and other kinds load included tracks, both through
     * cachedSongLoad.
     */
    suspend fun collectionSongs(collection: AppleMusicCollection): CatalogSongLoad = when {
        collection.isLibrary -> CatalogSongLoad(
            libraryPage("/v1/me/library/${collection.kind.apiPath}/${collection.id}/tracks?limit=100").data.toSongs(),
            fromCache = false
        )
        // Stations have no track list here, so callers must handle this exception.
        collection.kind == AppleMusicCollectionKind.STATION -> throw IllegalArgumentException("Open stations in Radio.")
        collection.kind == AppleMusicCollectionKind.ARTIST -> cachedSongLoad("artist:${collection.id}:top") {
            http.request(
                "https://api.music.apple.com/v1/catalog/${storefront()}/artists/${collection.id}/view/top-songs?limit=25",
                headers = appleHeaders(developerToken(), musicUserToken)
            ).optJSONArray("data")?.toSongs().orEmpty()
        }
        else -> cachedSongLoad("collection:${collection.kind.apiPath}:${collection.id}") {
            http.request(
                "https://api.music.apple.com/v1/catalog/${storefront()}/${collection.kind.apiPath}/${collection.id}?include=tracks",
                headers = appleHeaders(developerToken(), musicUserToken)
            ).optJSONArray("data")?.optJSONObject(0)?.optJSONObject("relationships")
                ?.optJSONObject("tracks")?.optJSONArray("data")?.toSongs().orEmpty()
        }
    }

    /**
     * Only library paths without dot-dot or a scheme are accepted. Without a user token, this
     * throws instead of sending a request.
     */
    suspend fun libraryPage(path: String): LibraryPage {
        require(path.startsWith("/v1/me/library/") && ".." !in path && "://" !in path) { "Invalid Apple Music library path." }
        val userToken = musicUserToken ?: error("Connect Apple Music to view your Apple Music library.")
        val json = http.request("https://api.music.apple.com$path", headers = appleHeaders(developerToken(), userToken))
        // The next value is null when it is absent, blank or the text null, which ends paging.
        return LibraryPage(json.optJSONArray("data") ?: JSONArray(), json.optString("next").takeIf { it.isNotBlank() && it != "null" })
    }

    /**
     * Passing the previous page's next path continues paging; the default starts at the first page
     * of 100 songs.
     */
    suspend fun librarySongs(path: String = "/v1/me/library/songs?limit=100"): Pair<List<AppleMusicSong>, String?> {
        return libraryPage(path).let { it.data.toSongs() to it.next }
    }

    /**
     * Only playlists and albums are accepted. The results are flagged isLibrary so that
     * collectionSongs reads their tracks from the library.
     */
    suspend fun libraryCollections(kind: AppleMusicCollectionKind, path: String = "/v1/me/library/${kind.apiPath}?limit=100"): Pair<List<AppleMusicCollection>, String?> {
        require(kind == AppleMusicCollectionKind.PLAYLIST || kind == AppleMusicCollectionKind.ALBUM)
        val page = libraryPage(path)
        return page.data.toCollections(kind).map { it.copy(isLibrary = true) } to page.next
    }

    /**
     * Fills in the missing fields of songs from batched lookups and returns the list in its
     * original order. If storefront() fails, the input comes back untouched.
     */
    suspend fun enrichSongMetadata(songs: List<AppleMusicSong>): List<AppleMusicSong> {
        val sid = runCatching { storefront() }.getOrElse { failure ->
            if (failure is CancellationException) throw failure
            return songs
        }
        val userToken = musicUserToken
        // Library cache keys use a 24-hex-character prefix of the user token's hash, so cached
        // library details are not shared between accounts.
        val scope = userToken?.let {
            MessageDigest.getInstance("SHA-256").digest(it.toByteArray())
                .take(12).joinToString("") { byte -> "%02x".format(byte) }
        }.orEmpty()
        // Catalog keys include the storefront and library keys include the token hash, e.g.
        // catalog:us:123 for a catalog song.
        fun key(song: AppleMusicSong) = if (song.isLibrary) "library:$scope:${song.id}" else "catalog:$sid:${song.id}"
        // Only songs with missing details are looked up.
        songs.filterNot { song ->
            song.artworkUrl.musicArtworkUrl() != null && !song.album.isNullOrBlank() && song.durationMs != null &&
                song.title != "Unknown Title" && song.artist != "Unknown Artist"
        }.distinctBy(::key)
            .filter { metadata[key(it)] == null }
            .groupBy { it.isLibrary }
            .forEach { (isLibrary, group) ->
                if (isLibrary && musicUserToken.isNullOrBlank()) return@forEach
                // Keys already in the LRU are not requested again, and library songs are skipped
                // without a user token. Only ids of the expected shape are sent: library ids
                // starting with i. and catalog ids made of digits. Batches hold up to 100 ids, so
                // 250 missing catalog songs take three requests of 100, 100 and 50.
                group.filter { if (isLibrary) it.id.startsWith("i.") else it.id.all(Char::isDigit) }.chunked(100).forEach { batch ->
                    val ids = batch.joinToString(",") { URLEncoder.encode(it.id, "UTF-8") }
                    // Library ids go to the user's library endpoint, and catalog ids go to the
                    // storefront-scoped catalog endpoint.
                    val url = if (isLibrary) "https://api.music.apple.com/v1/me/library/songs?ids=$ids" else "https://api.music.apple.com/v1/catalog/$sid/songs?ids=$ids"
                    try {
                        // Loaded songs are stored under key(loaded), so they match input songs
                        // with the same id, library flag and storefront.
                        http.request(url, headers = appleHeaders(developerToken(), musicUserToken)).optJSONArray("data")?.toSongs().orEmpty()
                            .forEach { loaded -> metadata.put(key(loaded), loaded) }
                    } catch (e: CancellationException) {
                        // Cancellation is rethrown so the coroutine stops instead of moving on to
                        // the next batch.
                        throw e
                    } catch (e: Exception) {
                        // A failed batch is skipped; the remaining batches are still tried.
                    }
                }
            }
        // Songs without a cached match still have their artwork passed through musicArtworkUrl().
        return songs.map { song ->
            val enriched = metadata[key(song)] ?: return@map song.copy(artworkUrl = song.artworkUrl.musicArtworkUrl())
            // Existing values win. A field is replaced only when it is blank, null or a
            // placeholder such as Unknown Title, Unknown Artist or an album of null.
            song.copy(
                title = song.title.takeUnless { it.isNullOrBlank() || it == "Unknown Title" } ?: enriched.title,
                artist = song.artist.takeUnless { it.isNullOrBlank() || it == "Unknown Artist" } ?: enriched.artist,
                album = song.album.takeUnless { it.isNullOrBlank() || it == "null" } ?: enriched.album,
                artworkUrl = song.artworkUrl.musicArtworkUrl() ?: enriched.artworkUrl,
                durationMs = song.durationMs ?: enriched.durationMs,
                isrc = song.isrc ?: enriched.isrc
            )
        }
    }

    /**
     * A blank query searches for a default seed instead of failing.
     */
    suspend fun stations(query: String): List<AppleMusicCollection> {
        val seed = query.trim().ifEmpty { "Apple Music" }
        val encoded = URLEncoder.encode(seed, "UTF-8")
        return http.request(
            "https://api.music.apple.com/v1/catalog/${storefront()}/search?types=stations&limit=25&term=$encoded",
            headers = appleHeaders(developerToken(), musicUserToken)
        )
            .optJSONObject("results")?.optJSONObject("stations")?.optJSONArray("data")
            ?.toCollections(AppleMusicCollectionKind.STATION).orEmpty()
    }

    /**
     * Returns the cached token when it is non-blank; otherwise it fetches and caches one. A
     * missing or blank token field throws and leaves the cache empty, so the next call retries.
     */
    suspend fun developerToken(): String {
        cachedDeveloperToken?.takeIf { it.isNotBlank() }?.let { return it }
        val json = http.request(DEVELOPER_TOKEN_URL)
        val token = json.optString("developerToken").trim().takeIf { it.isNotEmpty() }
            ?: error("The TrackDrop developer-token endpoint returned no token.")
        return token.also { cachedDeveloperToken = it }
    }

    /**
     * Resolution order is the memory cache, then the user's storefront from the API when a user
     * token exists, then the device locale's country, then us.
     */
    private suspend fun storefront(): String {
        cachedStorefront?.let { return it }
        musicUserToken?.takeIf { it.isNotBlank() }?.let { userToken ->
            val lookup = runCatching {
                http.request("https://api.music.apple.com/v1/me/storefront", headers = appleHeaders(developerToken(), userToken))
                    .optJSONArray("data")?.optJSONObject(0)?.optString("id")?.trim()
            }
            // A failed lookup returns the locale fallback without caching it, so a later call
            // retries the lookup.
            lookup.exceptionOrNull()?.let { failure ->
                if (failure is CancellationException) throw failure
                return Locale.getDefault().country.lowercase(Locale.US).takeIf { it.length == 2 } ?: "us"
            }
            // A non-empty storefront id is cached, while an empty one falls through to the locale
            // fallback below.
            lookup.getOrNull()?.takeIf { it.isNotEmpty() }?.let {
                cachedStorefront = it
                return it
            }
        }
        // The locale fallback is only cached when it is a usable country code.
        val fallback = Locale.getDefault().country.lowercase(Locale.US).takeIf { it.length == 2 } ?: return "us"
        // For example, a locale country of DE gives de, which is cached; an empty country gives
        // us, which is not cached.
        cachedStorefront = fallback
        return fallback
    }

    /**
     * Runs the network loader. A non-empty result replaces the stored rows for scope, while an
     * empty one is returned without touching them. Any failure other than cancellation, including
     * a failed cache write, serves the stored rows marked fromCache, and the failure is rethrown
     * if none exist.
     */
    private suspend fun cachedSongLoad(scope: String, network: suspend () -> List<AppleMusicSong>): CatalogSongLoad {
        return runCatching { network().also { if (it.isNotEmpty()) cache.replaceSongs(scope, it) } }
            .map { CatalogSongLoad(it, fromCache = false) }
            .getOrElse { failure ->
                if (failure is CancellationException) throw failure
                val cached = cache.songs(scope).map { it.song() }
                if (cached.isEmpty()) throw failure
                CatalogSongLoad(cached, fromCache = true)
            }
    }

    /**
     * The user token header is added only when it is non-blank, so catalog calls work without user
     * authorization.
     */
    private fun appleHeaders(token: String, userToken: String? = null): Map<String, String> = buildMap {
        put("Authorization", "Bearer $token")
        userToken?.takeIf { it.isNotBlank() }?.let { put("Music-User-Token", it) }
    }
}

/**
 * Converts API items to songs, skipping items that are not objects, lack attributes, or have a
 * blank id, name or artist name.
 */
private fun org.json.JSONArray.toSongs(): List<AppleMusicSong> =
    buildList {
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            // Only catalog and library songs pass; the library type also sets isLibrary.
            if (item.optString("type") !in listOf("songs", "library-songs")) continue
            val attributes = item.optJSONObject("attributes") ?: continue
            val id = item.optString("id").trim()
            val title = attributes.optString("name").trim()
            val artist = attributes.optString("artistName").trim()
            if (id.isNotEmpty() && title.isNotEmpty() && artist.isNotEmpty()) {
                // A missing or zero duration becomes null, and a blank artwork result is dropped.
                add(
                    AppleMusicSong(
                        id = id,
                        title = title,
                        artist = artist,
                        album = attributes.stringOrNull("albumName"),
                        artworkUrl = musicArtworkUrl(attributes.optJSONObject("artwork")?.stringOrNull("url"))?.takeIf { it.isNotBlank() },
                        durationMs = attributes.optInt("durationInMillis").takeIf { it > 0 },
                        isrc = attributes.stringOrNull("isrc"),
                        isLibrary = item.optString("type") == "library-songs",
                    ),
                )
            }
        }
    }

/**
 * Builds collections of the given kind without checking each item's type, so callers filter by
 * type where needed. Items with a blank id or name are skipped.
 */
private fun org.json.JSONArray.toCollections(kind: AppleMusicCollectionKind): List<AppleMusicCollection> =
    buildList {
        for (index in 0 until length()) {
            val item = optJSONObject(index) ?: continue
            val attributes = item.optJSONObject("attributes") ?: continue
            val id = item.optString("id").trim()
            val title = attributes.optString("name").trim()
            if (id.isNotEmpty() && title.isNotEmpty()) {
                // Artists show their genres joined by commas, so Pop, a blank entry and Rock give
                // Pop, Rock. Other kinds show the artist name, then the curator name, and a blank
                // subtitle becomes Apple Music.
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
 * Reads a value as trimmed text. Missing keys, JSON null, blank text and the text null in any case
 * all give null. Non-string values go through toString, so the number 5 becomes the text 5.
 */
private fun JSONObject.stringOrNull(key: String): String? {
    val raw = opt(key) ?: return null
    if (raw == JSONObject.NULL) return null
    return raw.toString().trim().takeIf { it.isNotEmpty() && !it.equals("null", ignoreCase = true) }
}
