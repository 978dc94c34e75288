/*
 * Drives the search screen by keeping one SearchUiState in a StateFlow, and every write replaces
 * it with a copy. Searches and collection loads run in viewModelScope, and each kind has its own
 * job, so a new request cancels the previous one of the same kind. Play actions switch the
 * container to Apple Music before calling the playback engine, and an unconfigured engine's
 * message is copied into the state.
 */
package com.lanrovex.trackdrop.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.core.model.AppleMusicCollection
import com.lanrovex.trackdrop.core.model.AppleMusicSong
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class SearchViewModel(
    private val container: AppContainer
) : ViewModel() {
    private val mutableState = MutableStateFlow(SearchUiState())
    val state: StateFlow<SearchUiState> = mutableState.asStateFlow()
    private var searchJob: Job? = null
    private var collectionJob: Job? = null

    fun setQuery(value: String) {
        mutableState.value = mutableState.value.copy(query = value)
    }

    fun search() {
        val query = mutableState.value.query
        // A blank or whitespace-only query is ignored, so the current results and flags stay as
        // they are.
        if (query.isBlank()) return
        searchJob?.cancel()
        searchJob = viewModelScope.launch {
            mutableState.value = mutableState.value.copy(loading = true, message = null)
            // runCatching also catches cancellation, so ensureActive rethrows it and a superseded
            // search skips both handlers. This stops it from overwriting newer results or clearing
            // loading. A failure sets the message and keeps the previous results.
            runCatching { container.appleMusicRepository.search(query) }
                .also { ensureActive() }
                .onSuccess { results ->
                    mutableState.value = mutableState.value.copy(loading = false, results = results)
                }
                .onFailure { error ->
                    mutableState.value = mutableState.value.copy(
                        loading = false,
                        message = error.message
                    )
                }
        }
    }

    fun openCollection(collection: AppleMusicCollection) {
        collectionJob?.cancel()
        collectionJob = viewModelScope.launch {
            // The songs and cache flag are reset at once, so the previous collection's songs are
            // never shown under the new selection while it loads.
            mutableState.value = mutableState.value.copy(
                selectedCollection = collection,
                collectionSongs = emptyList(),
                collectionLoading = true,
                collectionFromCache = false,
                message = null
            )
            runCatching { container.appleMusicRepository.collectionSongs(collection) }
                .also { ensureActive() }
                .onSuccess { load ->
                    mutableState.value = mutableState.value.copy(
                        collectionSongs = load.songs,
                        collectionLoading = false,
                        collectionFromCache = load.fromCache
                    )
                }
                .onFailure { error ->
                    mutableState.value = mutableState.value.copy(
                        collectionLoading = false,
                        message = error.message
                    )
                }
        }
    }

    /**
     * Clears only the selection and the song list; the loading and cache flags keep their last
     * values.
     */
    fun dismissCollection() {
        mutableState.value = mutableState.value.copy(
            selectedCollection = null,
            collectionSongs = emptyList()
        )
    }

    fun playCollection(collection: AppleMusicCollection, shuffle: Boolean = false) {
        // Does nothing while the container reports an agent as active.
        if (container.agentActive) return
        container.selectAppleMusic()
        container.playbackEngine.playCollection(collection, shuffle)
    }

    fun play(song: AppleMusicSong) {
        if (container.agentActive) return
        container.selectAppleMusic()
        container.playbackEngine.playNow(song)
        // The engine state is read right after playNow, and when the engine is not configured, its
        // message is shown on this screen.
        if (!container.playbackEngine.state.value.configured) {
            mutableState.value = mutableState.value.copy(
                message = container.playbackEngine.state.value.message
            )
        }
    }

    /**
     * Unlike play, queueing skips the agentActive check and the switch to Apple Music.
     */
    fun queue(song: AppleMusicSong) {
        container.playbackEngine.addUpNext(song)
        if (!container.playbackEngine.state.value.configured) {
            mutableState.value = mutableState.value.copy(
                message = container.playbackEngine.state.value.message
            )
        }
    }
}
