/*
 * Click handler that searches Apple Music for an agent action in a coroutine on the given scope,
 * fills resolvedSongs on success and writes a reply either way. The loading flag marks the search
 * in progress, and a click while it is set does nothing.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.runtime.MutableState
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.core.model.AppleMusicSong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class TvAgentSearchClick(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val action: JSONObject,
    private val prompt: MutableState<String>,
    private val container: AppContainer,
    private val resolvedSongs: MutableState<List<AppleMusicSong>>,
    private val reply: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (loading.value) return
        scope.launch {
            loading.value = true
            // Query order is the action's query, else non-blank song_title and artist joined by a
            // space, else the prompt; for example, a blank query with song_title "Hello" and a
            // blank artist gives "Hello".
            val query = action.optString("query").ifBlank {
                listOf(
                    action.optString("song_title"),
                    action.optString("artist"),
                ).filter(String::isNotBlank).joinToString(" ")
            }.ifBlank { prompt.value }
            runCatching { container.appleMusicRepository.search(query) }
                .onSuccess {
                    resolvedSongs.value = it.songs
                    reply.value = if (it.songs.isEmpty()) {
                            "No matching songs found. Open Search for album and playlist results."
                        } else {
                            "Choose a real Apple Music result below. Playback starts only after you close this agent session."
                        }
                }
                .onFailure { reply.value = "Apple Music search unavailable: ${it.message}" }
            // Reached after either outcome, because runCatching keeps a search error from skipping
            // it.
            loading.value = false
        }
    }
}
