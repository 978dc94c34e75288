/*
 * Builds the item content for a lazy list of agent actions, each given as a JSON object. The
 * action's "type" chooses one of three renderings: a navigation button for screen types, a button
 * that launches a coroutine to look up and play music, or a card saying the action cannot run. The
 * music path writes to the caller's shared state holders: loading is set around the work, reply
 * carries progress and error text, and resolvedSongs collects songs from the queue builder. The
 * items list must cover every index the lazy list asks for.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.core.model.AppleMusicSong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The returned lambda has the index@ label so each branch can leave early with return@index after
 * emitting exactly one item.
 */
@Composable
internal fun TvAgentItemContent(
    items: List<JSONObject>,
    navigate: (String) -> Unit,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    prompt: MutableState<String>,
    container: AppContainer,
    reply: MutableState<String>,
    loading: MutableState<Boolean>,
    resolvedSongs: MutableState<List<AppleMusicSong>>,
): @Composable (LazyItemScope.(Int) -> Unit) = index@{ index ->
    val action = items[index]
    // optString gives an empty string for a missing key, so an action without "type" matches no
    // branch and reaches the fallback card.
    val type = action.optString("type")
    // Several types share one screen; for example "open_library" and "open_favorites" both
    // navigate to "Your Music".
    val destination = when (type) {
        "open_search", "search" -> "Search"
        "open_library", "open_favorites" -> "Your Music"
        "open_radio", "open_radio_stations" -> "Radio"
        "open_messages" -> "Messages"
        "open_settings" -> "Settings"
        "open_profile" -> "Profile"
        "open_ai_music" -> "Music Generator"
        else -> null
    }
    if (destination != null) {
        // A blank or missing title falls back to the screen name, so {"type":"open_radio"} shows
        // "Radio".
        val label = action.optString("title").ifBlank { destination }
        TvAction(label, onClick = { navigate(destination) })
        return@index
    }
    // Only "build_queue" reaches the inner when's else branch, since the other four types are
    // matched earlier.
    if (type in listOf("play_song", "build_queue", "open_artist", "open_album", "open_playlist")) {
        TvAction(
            "Find music · ${action.optString("title").ifBlank { "Apple Music" }}",
            onClick = {
                coroutineScope.launch {
                    // loading is cleared in the finally block, so it resets after success, failure
                    // or cancellation.
                    loading.value = true
                    reply.value = "Finding music…"
                    try {
                    when (type) {
                        "play_song" -> action.asAppleSong().playOnTv(container, reply)
                        "open_artist", "open_album" -> {
                            // Without a payload, an empty object is used, so the id lookup falls
                            // through to the action's top-level field.
                            val payload = action.optJSONObject("payload") ?: JSONObject()
                            // The query falls back from "query" to "title" to "artist"; with no
                            // query and a title of "Blue", the query is "Blue".
                            val query = action.optString("query").ifBlank {
                                action.optString("title")
                            }.ifBlank {
                                action.optString("artist")
                            }
                            when (type) {
                                "open_artist" -> {
                                    val artistId = container.trackDrop.resolveAppleMusicArtistId(
                                        payload.optString("artist_id").ifBlank { action.optString("artist_id") },
                                        query,
                                    )
                                    // getOrThrow turns a failed Result into an exception, which
                                    // the catch below reports through reply.
                                    val songs = container.appleMusic.catalogArtistTopSongs(artistId).getOrThrow()
                                    playTvCollection(container, songs, reply, action.optString("title"))
                                }
                                else -> {
                                    val albumId = container.trackDrop.resolveAppleMusicAlbumId(
                                        payload.optString("album_id").ifBlank { action.optString("album_id") },
                                        query,
                                    )
                                    val songs = container.appleMusic.catalogAlbumSongs(albumId).getOrThrow()
                                    playTvCollection(container, songs, reply, action.optString("title"))
                                }
                            }
                        }
                        "open_playlist" -> {
                            val query = action.optString("query").ifBlank {
                                action.optString("playlist")
                            }.ifBlank {
                                action.optString("title")
                            }
                            // Only the first playlist search result is used; when the search
                            // returns none, orEmpty passes an empty id on.
                            val songs = container.appleMusic.catalogPlaylistSongs(
                                container.appleMusic.catalogSearchPlaylists("", query)
                                    .getOrThrow()
                                    .firstOrNull()
                                    ?.playlistId
                                    .orEmpty(),
                            ).getOrThrow()
                            playTvCollection(container, songs, reply, action.optString("title"))
                        }
                        else -> {
                            val query = action.queueQuery()
                            // The first 20 search hits are queued immediately as up next, before
                            // the queue builder is launched.
                            val songs = container.appleMusic.catalogSearchSongs(query).getOrThrow().take(20)
                            container.playbackController.setQueue(songs, startIndex = 0, shuffle = false, upNext = true)
                            reply.value = "Building queue for ${action.optString("title").ifBlank { query }}…"
                            // onProgress replaces resolvedSongs only with a non-empty list, and
                            // onSongResolved merges each song, drops duplicate ids, keeps at most
                            // 20 and appends the song to the playback queue.
                            container.queueWebAgent.launchBuildForQuery(
                                query = query,
                                title = action.optString("title").ifBlank { query },
                                onProgress = { collected ->
                                    if (collected.isNotEmpty()) resolvedSongs.value = collected
                                },
                                onSongResolved = { resolved ->
                                    val current = resolvedSongs.value
                                    resolvedSongs.value = (current + resolved)
                                        .distinctBy { song -> song.id }
                                        .take(20)
                                    container.playbackController.appendToQueue(listOf(resolved))
                                },
                            ) { songs ->
                                resolvedSongs.value = songs
                                // An empty final list does not replace the playback queue here;
                                // only the reply text changes.
                                if (songs.isNotEmpty()) {
                                    container.playbackController.setQueue(songs, startIndex = 0, shuffle = false)
                                    reply.value = "Queue ready: ${songs.size} songs"
                                } else {
                                    reply.value = "No confident wide queue found. Try another title."
                                }
                            }
                        }
                    }
                    } catch (e: CancellationException) {
                        // CancellationException is an Exception, so it is caught first and
                        // rethrown to keep cancellation working instead of showing it as an error.
                        throw e
                    } catch (e: Exception) {
                        // A null exception message leaves only the "Could not find music: "
                        // prefix.
                        reply.value = "Could not find music: ${e.message.orEmpty()}"
                    } finally {
                        loading.value = false
                    }
                }
            },
        )
        return@index
    }
    // Any other type, including an empty one, is shown as a card labelled with the title, or with
    // the type when the title is blank.
    MessageCard("${action.optString("title").ifBlank { type }}: this action cannot run in this TV build yet.")
}
