/*
 * Keeps the favorites screen state in one StateFlow and runs every user action through the
 * favorites repository on viewModelScope. Construction starts refresh, which reloads songs and
 * playlists and replaces the whole state. Each change action calls refresh on success so the
 * screen re-reads the library; on failure it keeps the current state and sets only errorMessage.
 * Adding to a playlist takes two steps: requestPlaylist stores pendingPlaylistSong, and
 * addToTrackDropPlaylist or createPlaylist act only while it is set.
 */
package com.lanrovex.trackdrop.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.core.model.AppleMusicSong
import com.lanrovex.trackdrop.core.model.TrackDropPlaylist
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * isLoading defaults to true, so the screen shows loading until the first refresh started in init
 * completes.
 */
data class FavoritesUiState(
    val isLoading: Boolean = true,
    val songs: List<AppleMusicSong> = emptyList(),
    val playlists: List<TrackDropPlaylist> = emptyList(),
    val fromCache: Boolean = false,
    val pendingPlaylistSong: AppleMusicSong? = null,
    val errorMessage: String? = null,
)

class FavoritesViewModel(
    private val container: AppContainer,
) : ViewModel() {

    private val mutableState = MutableStateFlow(FavoritesUiState())
    val state: StateFlow<FavoritesUiState> = mutableState.asStateFlow()

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // Copying here keeps the current songs and playlists visible while the reload runs,
            // and clears any old error.
            mutableState.value = mutableState.value.copy(isLoading = true, errorMessage = null)
            // Both outcomes build a new FavoritesUiState instead of copying, so every reload drops
            // pendingPlaylistSong; a failure also empties songs and playlists.
            runCatching { container.favoritesRepository.loadLibrary() }
                .onSuccess { result ->
                    mutableState.value = FavoritesUiState(
                        isLoading = false,
                        songs = result.songs,
                        playlists = result.playlists,
                        fromCache = result.fromCache,
                    )
                }
                .onFailure { error ->
                    mutableState.value = FavoritesUiState(
                        isLoading = false,
                        errorMessage = error.message,
                    )
                }
        }
    }

    fun toggleFavorite(song: AppleMusicSong) {
        viewModelScope.launch {
            // A song already in the loaded favorites is removed, otherwise it is added.
            val alreadyFavorite = mutableState.value.songs.any { it.id == song.id }
            // The membership check uses the last loaded list, so a toggle sent before a refresh
            // finishes acts on the old favorites.
            runCatching {
                if (alreadyFavorite) {
                    container.favoritesRepository.removeSong(song.id)
                } else {
                    container.favoritesRepository.addSong(song)
                }
            }
                .onSuccess { refresh() }
                .onFailure { mutableState.value = mutableState.value.copy(errorMessage = it.message) }
        }
    }

    fun requestPlaylist(song: AppleMusicSong) {
        mutableState.value = mutableState.value.copy(pendingPlaylistSong = song, errorMessage = null)
    }

    fun dismissPlaylistPicker() {
        mutableState.value = mutableState.value.copy(pendingPlaylistSong = null)
    }

    fun addToTrackDropPlaylist(playlist: TrackDropPlaylist) {
        // Without a song stored by requestPlaylist this returns at once and launches nothing.
        val song = mutableState.value.pendingPlaylistSong ?: return
        viewModelScope.launch {
            runCatching { container.favoritesRepository.addToPlaylist(song, playlist) }
                .onSuccess {
                    // Clearing the pending song closes the picker right away, since refresh keeps
                    // it until its reload completes.
                    mutableState.value = mutableState.value.copy(pendingPlaylistSong = null)
                    refresh()
                }
                .onFailure { mutableState.value = mutableState.value.copy(errorMessage = it.message) }
        }
    }

    fun createPlaylist(name: String) {
        // Like addToTrackDropPlaylist, this needs a pending song; the new playlist is created with
        // that song in it.
        val song = mutableState.value.pendingPlaylistSong ?: return
        viewModelScope.launch {
            runCatching { container.favoritesRepository.createPlaylist(name, song) }
                .onSuccess {
                    mutableState.value = mutableState.value.copy(pendingPlaylistSong = null)
                    refresh()
                }
                .onFailure { mutableState.value = mutableState.value.copy(errorMessage = it.message) }
        }
    }

    fun removeFromPlaylist(songId: String, playlist: TrackDropPlaylist) {
        viewModelScope.launch {
            runCatching { container.favoritesRepository.removeFromPlaylist(songId, playlist) }
                .onSuccess { refresh() }
                .onFailure { mutableState.value = mutableState.value.copy(errorMessage = it.message) }
        }
    }

    fun deletePlaylist(playlistId: String) {
        viewModelScope.launch {
            runCatching { container.favoritesRepository.deletePlaylist(playlistId) }
                .onSuccess { refresh() }
                .onFailure { mutableState.value = mutableState.value.copy(errorMessage = it.message) }
        }
    }
}
