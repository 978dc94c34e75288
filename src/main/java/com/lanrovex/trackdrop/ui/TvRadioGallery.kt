/*
 * Shows a TV screen for searching Apple Music radio stations and starting one. TvRadioGallery
 * keeps a draft query and an active query; pressing Find stations copies the draft into the active
 * query, which re-keys radioGalleryState so produceState cancels the old load and fetches stations
 * for the new query. The loaded list is deduplicated by id and ordered with featured stations
 * first, and a failed search becomes an error message. Picking a station goes through playRadio,
 * whose returned message is shown under the search row.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.core.model.AppleMusicCollection
import kotlinx.coroutines.ensureActive

@Composable
private fun radioGalleryState(
    container: AppContainer,
    query: String,
): State<RadioGalleryState> {
    return produceState(RadioGalleryState(), container, query) {
        // The initial value only applies on first composition, so each restart resets it here to
        // bring back the progress bar and clear old stations and errors.
        value = RadioGalleryState()
        val loaded = runCatching {
            val stations = container.appleMusicRepository.stations(query).toMutableList()
            if (query == "Apple Music") {
                // Pull in featured stations the default search did not return.
                val featured = listOf("Apple Music 1", "Apple Music Hits", "Apple Music Country")
                featured.forEach { title ->
                    if (stations.none { it.title.equals(title, ignoreCase = true) }) {
                        // Each extra lookup fails on its own, so one missing featured station does
                        // not fail the whole list; only case-insensitive exact title matches are
                        // added.
                        runCatching {
                            container.appleMusicRepository.stations(title)
                        }.getOrNull()?.let { found ->
                            stations.addAll(found.filter { it.title.equals(title, ignoreCase = true) })
                        }
                    }
                }
            }
            // Sort key is the title's index in this list, or 99 when absent; for example "Apple
            // Music Hits" gets 1 and comes before any unlisted station. sortedBy is stable, so
            // unlisted stations keep repository order, and distinctBy keeps the first copy of a
            // duplicated id.
            val featured = listOf("Apple Music 1", "Apple Music Hits", "Apple Music Country", "Apple Music Chill", "Apple Music Club")
            RadioGalleryState(
                stations = stations.distinctBy { it.id }.sortedBy { station ->
                    featured.indexOfFirst { it.equals(station.title, ignoreCase = true) }.takeIf { it >= 0 } ?: 99
                },
                loading = false,
            )
        }.getOrElse {
            // The exception's message may be null, in which case the text reads "null".
            RadioGalleryState(loading = false, error = "Apple Music radio unavailable: ${it.message}")
        }
        // A search replaced by a newer one is cancelled, which runCatching does not stop: its answer is
        // dropped here, so it cannot be shown over the newer search's stations.
        ensureActive()
        value = loaded
    }
}

fun playRadio(
    container: AppContainer,
    station: AppleMusicCollection,
): String? {
    // Returns null or a message for the caller to show; while the agent is active, playback is not
    // touched at all.
    if (container.agentActive) return "Close Ask TrackDrop before starting radio."
    container.selectAppleMusic()
    container.playbackEngine.playStation(station)
    // Reads the engine's message right after playStation, so it reflects the state at that moment.
    return container.playbackEngine.state.value.message
}

@Composable
fun TvRadioGallery(container: AppContainer) {
    var draftQuery by rememberSaveable { mutableStateOf("") }
    // The default query is the only one that triggers the featured-station lookups, and a blank
    // search falls back to it.
    var activeQuery by rememberSaveable { mutableStateOf("Apple Music") }
    val state by radioGalleryState(container, activeQuery)
    // Held with remember rather than rememberSaveable, so it does not survive recreation; a new
    // search also clears it.
    var message by remember { mutableStateOf<String?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TvSectionHeading("Radio", "Apple Music catalog stations • subscription required for playback")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = draftQuery,
                onValueChange = { draftQuery = it },
                modifier = Modifier.weight(1f),
                singleLine = true,
                label = { Text("Station search") },
            )
            TvAction("Find stations", onClick = {
                activeQuery = draftQuery.trim().ifBlank { "Apple Music" }
                message = null
            })
        }
        if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.error?.let { MessageCard(it) }
        message?.let { MessageCard(it) }
        // The empty-state text appears only after a load that finished without error.
        if (!state.loading && state.error == null && state.stations.isEmpty()) {
            Text("No stations found. Try another search.", color = TvMuted)
        }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 8.dp)) {
            item {
                TvCollectionPages(state.stations) { message = playRadio(container, it) }
            }
        }
    }
}
