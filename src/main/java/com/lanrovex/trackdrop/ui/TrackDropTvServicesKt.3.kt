package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.soundcloud.SoundCloudTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun readQuery(state: MutableState<String>): String = state.value

private fun readTracks(state: MutableState<List<SoundCloudTrack>>): List<SoundCloudTrack> = state.value

private fun readMessage(state: MutableState<String?>): String? = state.value

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, z: Boolean) {
    state.value = z
}

// Searches SoundCloud for the current query; an empty or failed result is reported through the message state.
suspend fun searchTracks(
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    container: AppContainer,
    query: MutableState<String>,
    tracks: MutableState<List<SoundCloudTrack>>,
) {
    setLoading(loading, true)
    // Clears any earlier message so an old error or empty notice does not outlive a new search.
    setMessage(message, null)
    // Any exception from search becomes the failure message, and tracks keep their previous
    // contents in that case.
    val result = runCatching { container.soundCloudRepository.search(readQuery(query)) }
    result.onSuccess { list ->
        setTracks(tracks, list)
        // An empty result still replaces the old list, so the rows clear as well.
        if (list.isEmpty()) setMessage(message, "No SoundCloud mixes found.")
    }.onFailure { err -> setMessage(message, "SoundCloud unavailable: ${err.message}") }
    // Runs after either outcome because runCatching does not rethrow.
    setLoading(loading, false)
}

fun onQueryChange(state: MutableState<String>, it: String) = setQuery(state, it)

fun onSearchClick(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    message: MutableState<String?>,
    container: AppContainer,
    query: MutableState<String>,
    tracks: MutableState<List<SoundCloudTrack>>,
) {
    scope.launch {
        searchTracks(state, message, container, query, tracks)
    }
}

fun LazyListScope.buildTrackList(
    tracks: MutableState<List<SoundCloudTrack>>,
    container: AppContainer,
    scope: CoroutineScope,
    message: MutableState<String?>,
) {
    val loaded = readTracks(tracks)
    // Rows are keyed by id, so track ids must be unique within the list.
    items(loaded, key = ::trackKey) { track ->
        TrackRow(track, container, scope, message)
    }
}

fun trackKey(it: SoundCloudTrack): Any = it.id
