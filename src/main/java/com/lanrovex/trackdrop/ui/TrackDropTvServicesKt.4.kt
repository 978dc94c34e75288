package com.lanrovex.trackdrop.ui

import androidx.compose.runtime.MutableState
import com.lanrovex.trackdrop.core.model.AppleMusicCollection
import com.lanrovex.trackdrop.core.model.AppleMusicCollectionKind
import com.lanrovex.trackdrop.core.model.AppleMusicSong
import kotlinx.coroutines.launch

// This file holds one section of the TV services helpers: the state readers and
// writers, and the loader that fills the TV library lists. The members below are
// declared in other sections and are used here:
// private fun setTitle(state: MutableState<String>, s: String)
// private fun setSongs(state: MutableState<List<AppleMusicSong>>, list: List<AppleMusicSong>)
// private fun setCollections(state: MutableState<List<AppleMusicCollection>>, list: List<AppleMusicCollection>)
// private fun setSelected(state: MutableState<AppleMusicCollection?>, collection: AppleMusicCollection?)
// private fun setNextPath(state: MutableState<String?>, s: String?)
// private fun setError(state: MutableState<String?>, s: String?)

private fun createTitleState(): MutableState<String> = androidx.compose.runtime.mutableStateOf("TrackDrop")

private fun readCategory(state: MutableState<String>): String = state.value

private fun readSongs(state: MutableState<List<AppleMusicSong>>): List<AppleMusicSong> = state.value

private fun readCollections(state: MutableState<List<AppleMusicCollection>>): List<AppleMusicCollection> = state.value

private fun readSelected(state: MutableState<AppleMusicCollection?>): AppleMusicCollection? = state.value

private fun readNextPath(state: MutableState<String?>): String? = state.value

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readError(state: MutableState<String?>): String? = state.value

private suspend fun tvLibraryLoad(
    category: MutableState<String>,
    selected: MutableState<AppleMusicCollection?>,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    nextPath: MutableState<String?>,
    container: com.lanrovex.trackdrop.AppContainer,
    songs: MutableState<List<AppleMusicSong>>,
    collections: MutableState<List<AppleMusicCollection>>,
    append: Boolean = false
) {
    // Snapshot of category and selected collection id at the start; isCurrent compares against it
    // after the network call, so a page that arrives after the user switched category or
    // collection is dropped instead of overwriting the new view.
    val requested = readCategory(category) to readSelected(selected)?.id
    fun isCurrent(): Boolean = requested == (readCategory(category) to readSelected(selected)?.id)
    writeLoading(loading, true)
    // The previous error is cleared before the request, so an old message is not shown during
    // loading.
    setError(error, null)
    // Only an append follows the stored next-page path; a fresh load passes null, so the first
    // page is requested.
    val path = if (append) readNextPath(nextPath) else null
    runCatching {
        val repository = container.appleMusicRepository
        // A selected collection takes precedence over the category, and its tracks are listed as
        // songs whatever the category is.
        if (readCategory(category) == "Songs" || readSelected(selected) != null) {
            val target = readSelected(selected)
            val firstPath = target?.let {
                "/v1/me/library/${it.kind.apiPath}/${it.id}/tracks?limit=100"
            } ?: "/v1/me/library/songs?limit=100"
            val pageResult = repository.librarySongs(path ?: firstPath)
            if (isCurrent()) {
                // An append merges and drops repeated ids, keeping the first occurrence: existing
                // [a, b] plus page [b, c] gives [a, b, c]. A fresh load replaces the list.
                setSongs(songs, if (append) (readSongs(songs) + pageResult.first).distinctBy { it.id } else pageResult.first)
                setNextPath(nextPath, pageResult.second)
            }
        } else {
            // Any category other than "Albums" loads playlists.
            val kind = if (readCategory(category) == "Albums") {
                AppleMusicCollectionKind.ALBUM
            } else {
                AppleMusicCollectionKind.PLAYLIST
            }
            val pageResult = if (path != null) {
                repository.libraryCollections(kind, path)
            } else {
                repository.libraryCollections(kind)
            }
            if (isCurrent()) {
                setCollections(
                    collections,
                    if (append) (readCollections(collections) + pageResult.first).distinctBy { it.id } else pageResult.first
                )
                setNextPath(nextPath, pageResult.second)
            }
        }
    }.onFailure {
        // Errors from a request that is no longer current are discarded.
        if (isCurrent()) {
            setError(error, it.message)
        }
    }
    // Loading is cleared after success, failure or a dropped result, so startLoadIfIdle can launch
    // again.
    writeLoading(loading, false)
}

private fun clearSelected(state: MutableState<AppleMusicCollection?>) {
    setSelected(state, null)
}

private fun clearSelectedAndSetTitle(state: MutableState<AppleMusicCollection?>, title: MutableState<String>, value: String) {
    clearSelected(state)
    setTitle(title, value)
}

private fun resetTitle(title: MutableState<String>) {
    setTitle(title, "TrackDrop")
}

private fun selectCollection(state: MutableState<AppleMusicCollection?>, value: AppleMusicCollection) {
    setSelected(state, value)
}

private fun startLoadIfIdle(
    scope: kotlinx.coroutines.CoroutineScope,
    loading: MutableState<Boolean>,
    category: MutableState<String>,
    selected: MutableState<AppleMusicCollection?>,
    error: MutableState<String?>,
    nextPath: MutableState<String?>,
    container: com.lanrovex.trackdrop.AppContainer,
    songs: MutableState<List<AppleMusicSong>>,
    collections: MutableState<List<AppleMusicCollection>>
) {
    // No further page request is launched from here while the loading flag is set.
    if (!readLoading(loading)) {
        scope.launch {
            tvLibraryLoad(category, selected, loading, error, nextPath, container, songs, collections, append = true)
        }
    }
}

private fun playSelectedCollection(model: HomeViewModel, value: AppleMusicCollection, shuffle: Boolean) {
    model.playCollection(value, shuffle)
}
