/*
 * Holds the home screen's state: Apple Music availability, personal recommendation rails, and a
 * song list that falls back to the charts. It is published as a StateFlow, and playback actions
 * are passed on to the container's playback engine. refresh runs once at construction and again
 * after a successful authorization. Most play actions return early while container.agentActive is
 * set, and select Apple Music before handing songs to the engine.
 */
package com.lanrovex.trackdrop.ui

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.core.model.AppleMusicCollection
import com.lanrovex.trackdrop.core.model.AppleMusicSong
import com.lanrovex.trackdrop.core.model.PlaybackState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class HomeViewModel(private val container: AppContainer) : ViewModel() {
    private val mutableState = MutableStateFlow(HomeUiState())
    val state: StateFlow<HomeUiState> = mutableState.asStateFlow()
    val playback: StateFlow<PlaybackState> get() = container.playbackState

    init { refresh() }

    fun refresh() {
        viewModelScope.launch {
            // Sets loading and clears any old message before the suspending repository calls, so
            // the UI shows progress at once.
            mutableState.value = mutableState.value.copy(loading = true, message = null)
            val repository = container.appleMusicRepository
            val availability = repository.availability()
            mutableState.value = mutableState.value.copy(availability = availability)
            // The engine is refreshed only for an authorized user whose engine is not yet
            // configured, so later play calls find it set up.
            if (availability.userAuthorized && !container.playbackEngine.state.value.configured) container.refreshPlaybackEngine()
            // Null when not authorized, so no recommendations are requested; a failed fetch is
            // kept as a failure and turns into a message below.
            val rails = if (availability.userAuthorized) runCatching { repository.recommendationRails() } else null
            val madeForYou = rails?.getOrDefault(emptyList()).orEmpty()
            mutableState.value = mutableState.value.copy(recommendationRails = madeForYou)
            // Recommendation songs are requested only when at least one rail exists.
            val recommendations = madeForYou.takeIf { it.isNotEmpty() }?.let { repository.recommendationSongs(it) }
            // Fall back to the charts when there are no personal recommendation songs
            val result = runCatching { recommendations?.takeIf { it.songs.isNotEmpty() } ?: repository.charts() }
            val launch = result.getOrNull()
            // Builds the final state fresh instead of copying. Example: rails fail and the charts
            // load, so the title is "Apple Music Charts" and the recommendations message shows. A
            // catalog failure's message always wins over the recommendations message.
            mutableState.value = HomeUiState(loading = false, availability = availability,
                title = if (recommendations?.songs?.isNotEmpty() == true) "Made for You" else "Apple Music Charts",
                songs = launch?.songs.orEmpty(), recommendationRails = madeForYou, fromCache = launch?.fromCache == true,
                message = result.exceptionOrNull()?.let { "Apple Music catalog unavailable: ${it.message}" }
                    ?: rails?.exceptionOrNull()?.let { "Personal recommendations are unavailable. Showing Apple Music charts." })
        }
    }

    suspend fun authorizationIntent() = container.appleMusicRepository.authorizationIntent()

    fun handleAuthorization(data: Intent) {
        // On success the engine is rebuilt and the home content reloaded; on failure only the
        // error text is shown.
        val result = container.appleMusicRepository.handleAuthorizationResult(data)
        if (result.isSuccess) {
            container.refreshPlaybackEngine()
            refresh()
        }
        result.exceptionOrNull()?.let { mutableState.value = mutableState.value.copy(message = it.message) }
    }

    fun play(song: AppleMusicSong) {
        if (container.agentActive) return
        container.selectAppleMusic()
        container.playbackEngine.playNow(song)
        // When playNow leaves the engine unconfigured, the engine's own message is copied into the
        // UI state.
        if (!container.playbackEngine.state.value.configured) mutableState.value = mutableState.value.copy(
            message = container.playbackEngine.state.value.message)
    }

    fun addUpNext(song: AppleMusicSong) {
        container.playbackEngine.addUpNext(song)
        if (!container.playbackEngine.state.value.configured) mutableState.value = mutableState.value.copy(
            message = container.playbackEngine.state.value.message)
    }

    fun playSongs(songs: List<AppleMusicSong>, startIndex: Int = 0, shuffle: Boolean = false) {
        if (container.agentActive) return
        container.selectAppleMusic()
        container.playbackEngine.playSongs(songs, startIndex, shuffle)
    }

    fun playCollection(collection: AppleMusicCollection, shuffle: Boolean = false) {
        if (container.agentActive) return
        container.selectAppleMusic()
        container.playbackEngine.playCollection(collection, shuffle)
    }

    fun togglePlayback() { container.playbackEngine.togglePlayPause() }
    fun previous() { container.playbackEngine.previous() }
    fun next() { container.playbackEngine.next() }
}
