package com.lanrovex.trackdrop.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.core.model.AppleMusicCollection
import com.lanrovex.trackdrop.core.model.AppleMusicSong

// TV library screen: a navigation column beside either the cloud library
// ("TrackDrop", "Liked Songs") or the Apple Music library content.
@Composable
fun TvLibrary(container: AppContainer) {
    val scope = rememberCoroutineScope()
    val songs = remember { androidx.compose.runtime.mutableStateOf(emptyList<AppleMusicSong>()) }
    val collections = remember { androidx.compose.runtime.mutableStateOf(emptyList<AppleMusicCollection>()) }
    // Only the section choice survives recreation; the other states are plain remember and are
    // rebuilt by the effect below.
    val choice = rememberSaveable { tvLibraryChoiceState() }
    val model = viewModel<HomeViewModel>(
        key = "tvHome",
        factory = object : ViewModelProvider.Factory {
            // The factory always builds HomeViewModel, whatever class is requested.
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = HomeViewModel(container) as T
        },
    )
    val collection = remember { mutableStateOf<AppleMusicCollection?>(null) }
    // A null cursor means no further page, which is what hides load-more.
    val next = remember { mutableStateOf<String?>(null) }
    val loadingState = remember { mutableStateOf(false) }
    val messageState = remember { mutableStateOf<String?>(null) }
    val selectedCollection = tvLibraryChoice(choice)
    val selected = tvLibrarySelected(collection)
    val selectedSongs = tvLibrarySongs(songs)
    val selectedCollections = tvLibraryCollections(collections)
    val nextPage = tvLibraryNext(next)
    val loading = tvLibraryLoading(loadingState)
    val message = tvLibraryMessage(messageState)
    // Restarts whenever the chosen section or the opened collection changes, which cancels any
    // load still running for the previous one. The lists, page cursor and message are cleared
    // first so items from the previous view never show under the new one.
    LaunchedEffect(selectedCollection, selected) {
        val currentChoice = tvLibraryChoice(choice)
        setTvLibrarySongs(songs, emptyList())
        setTvLibraryCollections(collections, emptyList())
        setTvLibraryNext(next, null)
        setTvLibraryMessage(messageState, null)
        // These two names are drawn by TvCloudLibrary, so no Apple Music load is started for them.
        if (currentChoice !in listOf("TrackDrop", "Liked Songs")) {
            tvLibraryLoad(choice, collection, loadingState, messageState, next, container, songs, collections)
        }
    }
    // Back is taken over only while a collection is open; otherwise it falls through to the
    // default handler.
    BackHandler(enabled=selected!=null) { tvLibraryBack(collection) }
    Row(Modifier.fillMaxSize(), horizontalArrangement=Arrangement.spacedBy(20.dp)) {
        TvLibraryNavigation(selectedCollection, Modifier.width(154.dp)) { tvLibrarySelectChoice(collection, choice, it) }
        Box(Modifier.weight(1f).fillMaxHeight()) {
            // "TrackDrop" opens the cloud library on its "Playlists" view.
            if (selectedCollection in listOf("TrackDrop", "Liked Songs")) TvCloudLibrary(container, if (selectedCollection == "Liked Songs") "Liked Songs" else "Playlists") { tvLibraryCloudOpen(choice) }
            else TvAppleLibraryContent(
                collectionName=selectedCollection,
                selectedCollection=selected,
                songs=selectedSongs,
                collections=selectedCollections,
                loading=loading,
                message=message,
                hasMore=nextPage!=null,
                onBack={ tvLibraryAppleBack(collection) },
                onOpen={ tvLibraryAppleSelect(collection,it) },
                onLoadMore={ tvLibraryAppleLoad(scope,loadingState,choice,collection,messageState,next,container,songs,collections) },
                onPlay=model::play,
                onAppend=model::addUpNext,
                isSaved={ item,saved -> tvLibraryAppleSelection(model,item,saved) },
            )
        }
    }
}
