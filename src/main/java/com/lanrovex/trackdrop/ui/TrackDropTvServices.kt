package com.lanrovex.trackdrop.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.account.AccountState
import com.lanrovex.trackdrop.core.model.AppleMusicCollection
import com.lanrovex.trackdrop.core.model.AppleMusicCollectionKind
import com.lanrovex.trackdrop.core.model.AppleMusicSong
import com.lanrovex.trackdrop.core.model.TrackDropPlaylist
import com.lanrovex.trackdrop.core.network.JsonHttpClient
import com.lanrovex.trackdrop.playback.ForegroundStreamPlayer
import com.lanrovex.trackdrop.podcasts.PodcastEpisode
import com.lanrovex.trackdrop.podcasts.PodcastShow
import com.lanrovex.trackdrop.soundcloud.SoundCloudTrack
import com.lanrovex.trackdrop.ui.theme.Cream100
import com.lanrovex.trackdrop.ui.theme.Cream200
import com.lanrovex.trackdrop.ui.theme.SurfaceContainer
import java.net.URLEncoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

private const val BACKEND = "https://stats-worker.example/api/v1"

/**
 * Uses form encoding, so a space becomes "+" and reserved characters are percent-escaped; for
 * example "a b/c" becomes "a+b%2Fc". It is applied both to a conversation id placed in a path
 * segment and to the social feed cursor placed in a query string.
 */
internal fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

// Entries that are not JSON objects are skipped.
internal fun JSONArray.objects(): List<JSONObject> = buildList {
    // Array order is kept, and an empty array gives an empty list.
    for (index in 0 until length()) optJSONObject(index)?.let(::add)
}

/**
 * The query survives recreation because it is held by rememberSaveable, but the station list,
 * message and loading flag are plain remembered state. They come back empty and are refilled by
 * the opening search.
 */
@Composable
fun TvRadio(container: AppContainer) {
    val scope = rememberCoroutineScope()
    // Starts as "Apple Music" through newQueryState, so the first automatic search has a seed.
    val query = rememberSaveable { newQueryState() }
    val stations = remember { mutableStateOf<List<AppleMusicCollection>>(emptyList()) }
    val message = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    // search only launches a coroutine on the screen's scope and returns at once. The network call
    // therefore belongs to that scope, not to this effect, and the effect body ends right away.
    LaunchedEffect(Unit) { search(scope, loading, message, container, query, stations) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Radio", color = TrackDropYellow, fontSize = 30.sp)
        Text("Apple Music stations • subscription and MusicKit authorization required for playback")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Each keystroke only updates the query state. Nothing is fetched until "Find
            // stations" is pressed.
            OutlinedTextField(readQuery(query), { onQueryChange(query, it) }, label = { Text("Seed artist") }, singleLine = true, modifier = Modifier.weight(1f))
            TvAction("Find stations") { onSearchClicked(scope, loading, message, container, query, stations) }
        }
        // The bar follows the flag that search sets before its request and clears after it.
        if (readLoading(loading)) LinearProgressIndicator(Modifier.fillMaxWidth())
        readMessage(message)?.let { MessageCard(it) }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each station item is keyed by its id through stationsContent, so ids must be unique
            // within one result list.
            stationsContent(stations, container, message)
        }
    }
}

// Status card shown as a single item in the TV agent list.
@Composable
fun LazyItemScope.tvAgentItem(state: MutableState<String>) = MessageCard(state.value)

// Stable list key for songs in the TV agent results.
fun tvAgentSongKey(song: AppleMusicSong): Any = song.id

/**
 * The selected conversation id is saved across recreation, but the loaded lists are not. The keyed
 * effect reloads whichever list matches the saved selection.
 */
@Composable
fun TvMessages(container: AppContainer, account: AccountState) {
    val scope = rememberCoroutineScope()
    val conversations = remember { mutableStateOf(emptyList<JSONObject>()) }
    val selected = rememberSaveable { mutableStateOf<String?>(null) }
    val messages = remember { mutableStateOf(emptyList<JSONObject>()) }
    val status = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    // Conversations need a TrackDrop session with a usable access token.
    val signedIn = account is AccountState.SignedIn && !container.accountRepository.accessToken.isNullOrBlank()

    // Keyed on the selection and the sign-in flag. Opening or leaving a conversation, or signing
    // in or out, cancels any running load from this effect and starts a new one for the new view.
    LaunchedEffect(selected.value, signedIn) {
        refreshTvMessages(signedIn, container, loading, selected, conversations, messages, status)
    }
    // Back is handled here only while a conversation is open. Clearing the selection restarts the
    // effect above, which fetches the conversation list again.
    BackHandler(enabled = selected.value != null) { selected.value = null }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Messages", color = TrackDropYellow, fontSize = 30.sp)
        if (!signedIn) {
            MessageCard("Your private conversations require a TrackDrop account. Account sign-in is not available on this TV build yet; your Apple Music connection is separate.")
        } else {
            TvAction("Refresh") {
                // This load runs on the screen scope, outside the effect, so it can overlap an
                // effect-driven load. The stale-answer check inside refreshTvMessages keeps an
                // older request from overwriting the current view.
                scope.launch { refreshTvMessages(signedIn, container, loading, selected, conversations, messages, status) }
            }
            if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            status.value?.let { MessageCard(it) }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Shows conversations when nothing is selected and the selected conversation's
                // messages otherwise. Both lists stay in state across switches.
                buildMessageList(selected, conversations, messages)
            }
        }
    }
}

// Loads the conversation list, or the messages of the selected conversation.
suspend fun refreshTvMessages(
    loggedIn: Boolean,
    container: AppContainer,
    loading: MutableState<Boolean>,
    selected: MutableState<String?>,
    conversations: MutableState<List<JSONObject>>,
    messages: MutableState<List<JSONObject>>,
    status: MutableState<String?>,
) {
    // The flag is raised before the sign-in check, so it also ends false on the early return
    // below.
    loading.value = true
    if (!loggedIn) {
        loading.value = false
        return
    }
    // The header is built from the repository token at call time. Callers derive loggedIn from
    // that same token being non-blank.
    val headers = mapOf("Authorization" to "Bearer ${container.accountRepository.accessToken}")
    // The selection at request time is captured here. It is compared against the live selection
    // once the answer arrives.
    val requested = selected.value
    runCatching {
        val client = JsonHttpClient()
        // No selection gives an empty suffix, which is the conversation list. A selection of "a b"
        // gives "/a+b/messages".
        val suffix = requested?.let { "/${encode(it)}/messages" }.orEmpty()
        client.request(
            "https://stats-api.example/api/v1/pm/conversations$suffix",
            headers = headers,
        )
    }.onSuccess { response ->
        val items = response.optJSONArray("items")?.objects() ?: emptyList()
        // An answer for a selection that has changed meanwhile is dropped: the list it was asked for is not shown.
        if (selected.value != requested) return@onSuccess
        // A null request fills the conversation list, and a conversation id fills the message
        // list.
        if (requested == null) conversations.value = items else messages.value = items
        // At this point the live selection equals the requested one, so the wording matches the
        // list just loaded. An empty list of messages reads "No messages yet.", and a non-empty
        // list clears the status.
        status.value = items.isEmpty().let { empty ->
            if (empty) "No ${if (selected.value == null) "conversations" else "messages"} yet." else null
        }
    }.onFailure { if (it !is kotlinx.coroutines.CancellationException) status.value = it.message }
    // This runs after success, failure and a dropped stale answer alike, because the stale check
    // only leaves the onSuccess block.
    loading.value = false
}

fun clearTvMessagesSelection(selected: MutableState<String?>) {
    selected.value = null
}

fun CoroutineScope.launchTvMessagesRefresh(
    loggedIn: Boolean,
    container: AppContainer,
    loading: MutableState<Boolean>,
    selected: MutableState<String?>,
    conversations: MutableState<List<JSONObject>>,
    messages: MutableState<List<JSONObject>>,
    status: MutableState<String?>,
) {
    launch {
        refreshTvMessages(loggedIn, container, loading, selected, conversations, messages, status)
    }
}

fun LazyListScope.buildMessageList(
    selected: MutableState<String?>,
    conversations: MutableState<List<JSONObject>>,
    messages: MutableState<List<JSONObject>>,
) {
    if (selected.value == null) {
        // Conversation rows receive the writable selection state, while message rows receive only
        // the list. Item counts are read from state, so a new list recomposes this block.
        items(conversations.value.size) { TvMessagesActionItem(conversations.value, selected)(this, it) }
    } else {
        items(messages.value.size) { TvMessagesCardItem(messages.value)(this, it) }
    }
}

@Composable
fun TvStreamNowPlaying(container: AppContainer) {
    // Which player to show is decided by container.soundCloudActive on each composition. The state
    // collected below comes from that player's state flow.
    val player: ForegroundStreamPlayer = if (container.soundCloudActive) container.soundCloudPlayer else container.podcastPlayer
    val s = player.state.collectAsState().value
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(if (container.soundCloudActive) "Now Playing · SoundCloud" else "Now Playing · Podcast", color = TrackDropCyan)
        Text(s.current?.title ?: "Choose an episode", fontSize = 28.sp)
        Text(s.current?.subtitle.orEmpty(), color = TrackDropYellow)
        if (s.buffering) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Milliseconds are split into whole minutes and zero-padded seconds, with no hour field.
        // For example, 125000 gives "2:05", and 3725000 gives "62:05".
        Text("${s.positionMs / 60000}:${((s.positionMs / 1000) % 60).toString().padStart(2, '0')} / ${s.durationMs / 60000}:${((s.durationMs / 1000) % 60).toString().padStart(2, '0')}")
        s.error?.let { MessageCard(it) }
        MessageCard("Each provider has its own player and resume positions. Playback pauses when TrackDrop leaves the foreground.")
    }
}

/**
 * The SoundCloud query starts empty. This differs from the Radio and Podcasts screens, which start
 * with a seed.
 */
private fun initialQueryState(): MutableState<String> =
    mutableStateOf("")

@Composable
fun TvSoundCloud(container: AppContainer) {
    val scope = rememberCoroutineScope()
    val query = rememberSaveable { initialQueryState() }
    val tracks = remember { mutableStateOf<List<SoundCloudTrack>>(emptyList()) }
    val status = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }

    // Runs a first search when the screen opens.
    LaunchedEffect(Unit) {
        // Unlike the Radio screen, this search runs inside the effect's own coroutine. It is
        // cancelled if the screen leaves composition during the request.
        searchTracks(loading, status, container, query, tracks)
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("SoundCloud", color = TrackDropYellow, fontSize = 28.sp)
        Text("Public DJ mixes · separate from your Apple Music queue")

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            OutlinedTextField(
                value = readQuery(query),
                onValueChange = { onQueryChange(query, it) },
                modifier = Modifier.weight(1f),
                label = { Text("Search SoundCloud") },
                singleLine = true,
            )
            TvAction("Search") {
                // Each press launches a new search on the screen scope with the current query
                // text.
                onSearchClick(scope, loading, status, container, query, tracks)
            }
        }
        if (readLoading(loading)) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        readMessage(status)?.let { MessageCard(it) }

        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Passes the LazyListScope receiver so buildTrackList can add items.
            buildTrackList(tracks, container, scope, status)
        }
    }
}

// TV library screen: a navigation column beside either the cloud library
// ("TrackDrop", "Liked Songs") or the Apple Music library content.
@Composable
fun TvLibrary(container: AppContainer) {
    val scope = rememberCoroutineScope()
    val songs = remember { androidx.compose.runtime.mutableStateOf(emptyList<AppleMusicSong>()) }
    val collections = remember { androidx.compose.runtime.mutableStateOf(emptyList<AppleMusicCollection>()) }
    val choice = rememberSaveable { createTitleState() }
    // This uses the same key and type as in TvCloudLibrary. Within one ViewModelStoreOwner both
    // screens receive the same HomeViewModel instance, and the factory runs only when none exists
    // yet.
    val model = viewModel<HomeViewModel>(
        key = "tvHome",
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = HomeViewModel(container) as T
        },
    )
    // The open album or playlist. While it is null the category's top-level list is shown.
    val collection = remember { mutableStateOf<AppleMusicCollection?>(null) }
    // The path of the next library page as returned by the repository. A null value means there
    // are no more pages, and hasMore becomes false.
    val next = remember { mutableStateOf<String?>(null) }
    val loadingState = remember { mutableStateOf(false) }
    val messageState = remember { mutableStateOf<String?>(null) }
    // Snapshot reads taken during composition, so changes to any of these states recompose the
    // screen.
    val selectedCollection = readCategory(choice)
    val selected = readSelected(collection)
    val selectedSongs = readSongs(songs)
    val selectedCollections = readCollections(collections)
    val nextPage = readNextPath(next)
    val loading = readLoading(loadingState)
    val message = readError(messageState)
    // Keyed on the category and the open collection. Any change clears both lists, the page path
    // and the error before reloading, so results from one view never show under another.
    LaunchedEffect(selectedCollection, selected) {
        val currentChoice = readCategory(choice)
        setSongs(songs, emptyList())
        setCollections(collections, emptyList())
        setNextPath(next, null)
        setError(messageState, null)
        // The two cloud categories are drawn by TvCloudLibrary from its own view model, so no
        // Apple Music load is started for them.
        if (currentChoice !in listOf("TrackDrop", "Liked Songs")) {
            tvLibraryLoad(choice, collection, loadingState, messageState, next, container, songs, collections)
        }
    }
    // Back closes the open collection. The effect above then reloads the category's list.
    BackHandler(enabled=selected!=null) { clearSelected(collection) }
    Row(Modifier.fillMaxSize(), horizontalArrangement=Arrangement.spacedBy(20.dp)) {
        // Picking a category also closes any open collection. Both keys of the effect change in
        // the same click, so the next view starts at the new category's top list.
        TvLibraryNavigation(selectedCollection, Modifier.width(154.dp)) { clearSelectedAndSetTitle(collection, choice, it) }
        Box(Modifier.weight(1f).fillMaxHeight()) {
            // "TrackDrop" opens the playlists view and "Liked Songs" the liked view. The back
            // callback sets the category to "TrackDrop" again.
            if (selectedCollection in listOf("TrackDrop", "Liked Songs")) TvCloudLibrary(container, if (selectedCollection == "Liked Songs") "Liked Songs" else "Playlists") { resetTitle(choice) }
            else TvAppleLibraryContent(
                section=selectedCollection,
                selected=selected,
                songs=selectedSongs,
                collections=selectedCollections,
                loading=loading,
                message=message,
                hasMore=nextPage!=null,
                back={ clearSelected(collection) },
                open={ selectCollection(collection,it) },
                more={ startLoadIfIdle(scope,loadingState,choice,collection,messageState,next,container,songs,collections) },
                play=model::play,
                queue=model::addUpNext,
                playCollection={ item,saved -> playSelectedCollection(model,item,saved) },
            )
        }
    }
}

@Composable
internal fun TvSettings(container: AppContainer, model: HomeViewModel) {
    // The account state is collected so that the status text and the sign-out button follow
    // sign-in changes while the screen is open.
    val state by container.accountRepository.state.collectAsState()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), Arrangement.spacedBy(14.dp)) {
        TvAudioQuality(container)
        Text("Settings", color = TrackDropYellow, fontSize = 30.sp)
        // The Apple Music line only reports whether a music user token is present and non-blank.
        MessageCard("TrackDrop 0.3.4-tv\nMusicKit SDK: included\nApple Music: " +
            (if (container.appleMusicRepository.musicUserToken.isNullOrBlank()) "not connected" else "authorized") +
            "\nTrackDrop account: " + (if (state is AccountState.SignedIn) "signed in" else "not signed in"))
        MessageCard("Playback pauses when TrackDrop leaves the foreground. Podcasts, SoundCloud and Apple Music keep separate playback state.")
        TvAction("Refresh Apple Music catalog", onClick = model::refresh)
        // The sign-out action is offered only while the account state is SignedIn.
        if (state is AccountState.SignedIn) TvAction("Sign out of TrackDrop", onClick = { container.accountRepository.signOut() })
    }
}

@Composable
fun TvSocialFeed(container: AppContainer) {
    val scope = rememberCoroutineScope()
    val rows = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val cursor = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf<String?>(null) }

    // The first page loads in the effect's coroutine when the screen opens.
    LaunchedEffect(Unit) {
        loadSocialFeed(container, loading, status, cursor, rows)
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Around TrackDrop", color = TrackDropYellow, fontSize = 28.sp)
        Text("Public music activity. Reactions, posting and private conversations require your TrackDrop account.")
        // A refresh replaces the list, because append is left false. It is ignored while any feed
        // load is running.
        TvAction("Refresh", onClick = { refreshSocialFeed(scope, loading, container, status, cursor, rows) })
        if (loading.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        status.value?.let { MessageCard(it) }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Rows and the "Load more" item are added here, with the cursor deciding whether the
            // button appears.
            socialFeedItems(rows, cursor, scope, container, loading, status)
        }
    }
}

private fun rowsValue(state: MutableState<List<JSONObject>>): List<JSONObject> = state.value

private fun cursorValue(state: MutableState<String?>): String? = state.value

private fun loadingValue(state: MutableState<Boolean>): Boolean = state.value

private fun setLoadingValue(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun statusValue(state: MutableState<String?>): String? = state.value

// Fetches one page of the public social feed; with [append] the page is added to the
// current items and de-duplicated by id.
internal suspend fun loadSocialFeed(
    container: AppContainer,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    cursor: MutableState<String?>,
    items: MutableState<List<JSONObject>>,
    append: Boolean = false,
) {
    // The flag is raised and the previous error cleared before the request, so a fresh load never
    // shows an old message.
    isLoading.value = true
    errorMessage.setSocialFeedError(null)
    val token = container.accountRepository.accessToken
    // With no access token the map is empty and the feed is fetched without an Authorization
    // header.
    val headers = token?.let { mapOf("Authorization" to "Bearer $it") }.orEmpty()
    runCatching {
        val client = JsonHttpClient()
        // A cursor is sent only when appending. A cursor of "a b" adds "&cursor=a+b", and a null
        // cursor adds "&cursor=" with an empty value.
        val cursorQuery = if (append) "&cursor=${encode(cursor.value.orEmpty())}" else ""
        val url = "https://social-stats.example/api/v1/social-feed?limit=20$cursorQuery"
        // The response is cast to JSONObject. Any other result type throws, and runCatching routes
        // that to the failure branch below.
        client.request(url, headers = headers) as JSONObject
    }.onSuccess { payload ->
        val values = payload.optJSONArray("items")?.objects().orEmpty()
        if (append) {
            val seen = HashSet<String>()
            // HashSet.add returns false for an id already seen, so the first occurrence wins.
            // Current [a, b] plus page [b, c] gives [a, b, c]. Rows without an id all read as ""
            // and only the first of them is kept.
            items.setSocialFeedItems((items.value + values).filter { seen.add(it.optString("id")) })
        } else {
            items.setSocialFeedItems(values)
        }
        // optString gives "" for a missing key and "null" for a JSON null. Both end paging by
        // storing null, which hides "Load more".
        cursor.setSocialFeedCursor(payload.optString("next_cursor").takeUnless { it.isBlank() || it == "null" })
        // An empty result is reported through the error state even though the request succeeded.
        if (items.value.isEmpty()) errorMessage.setSocialFeedError("No public listening activity yet.")
    }.onFailure { error ->
        errorMessage.setSocialFeedError("TrackDrop social feed unavailable: ${error.message}")
    }
    // The flag is cleared after both outcomes, which lets the refresh and "Load more" guards
    // accept the next press.
    isLoading.value = false
}

private fun MutableState<List<JSONObject>>.setSocialFeedItems(
    listings: List<JSONObject>,
) {
    value = listings
}

/**
 * Storing null here marks the last page.
 */
private fun MutableState<String?>.setSocialFeedCursor(
    primarySoundId: String?,
) {
    value = primarySoundId
}

private fun MutableState<String?>.setSocialFeedError(
    primarySoundId: String?,
) {
    value = primarySoundId
}

private fun refreshSocialFeed(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    isLoading: MutableState<Boolean>,
    container: AppContainer,
    errorMessage: MutableState<String?>,
    cursor: MutableState<String?>,
    items: MutableState<List<JSONObject>>,
) {
    // The loading flag is checked on the calling thread before launching, so a press during a
    // running load starts nothing.
    if (!isLoading.value) coroutineScope.launch { loadSocialFeed(container, isLoading, errorMessage, cursor, items) }
}

private fun LazyListScope.socialFeedItems(
    items: MutableState<List<JSONObject>>,
    cursor: MutableState<String?>,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    container: AppContainer,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
) {
    // The list is captured once, so the key lambda and the item content index the same snapshot.
    // Keys must be unique, which the append path keeps by de-duplicating ids.
    val values = items.value
    items(values.size, key = { values[it].optString("id") }) { index -> SocialListingCard(values[index]) }
    // Offered only while the last page answer carried a usable cursor.
    if (cursor.value != null) item {
        TvAction(
            "Load more",
            onClick = remember(coroutineScope, container) { { if (!isLoading.value) coroutineScope.launch { loadSocialFeed(container, isLoading, errorMessage, cursor, items, append = true) } }},
        )
    }
}

@Composable
private fun SocialListingCard(
    listing: JSONObject,
) {
    Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(SurfaceContainer).padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The nested display name is tried first, then partner_id, then the fixed fallback text.
        Text(listing.safeDisplayText("payload.partner_display_name", "partner_id", fallback = "TrackDrop listener"), color = Cream100, fontWeight = FontWeight.Bold)
        // An array value is joined with ", ", so ["t1", "t2"] shows "t1, t2". A missing path
        // leaves only the label.
        Text("Recently played full tracks: ${listing.safeDisplayText("payload.partner_recently_played_track_ids")}", color = Cream200)
        // Either the nested track_ids or the whole natas_top_tracks value is shown, cut to five
        // lines.
        Text(listing.safeDisplayText("payload.natas_top_tracks.track_ids", "payload.natas_top_tracks"), color = Cream200, maxLines = 5, overflow = TextOverflow.Ellipsis)
        // The payload's own disclaimer is used when present and non-blank, otherwise a fixed
        // advisory line.
        Text(listing.safeDisplayText("advisory_disclaimer", fallback = "Advisory only; TrackDrop does not verify these claims."), color = Cream200)
    }
}

@Composable
fun TvPodcasts(container: AppContainer) {
    val scope = rememberCoroutineScope()
    // The query, starting at "indie music", is saved across recreation. The open show and the
    // loaded lists are not saved.
    val queryState = rememberSaveable { mutableStateOf("indie music") }
    var query by queryState
    val showsState = remember { mutableStateOf<List<PodcastShow>>(emptyList()) }
    val shows by showsState
    val selectedState = remember { mutableStateOf<PodcastShow?>(null) }
    var selected by selectedState
    var episodes by remember { mutableStateOf<List<PodcastEpisode>>(emptyList()) }
    val statusState = remember { mutableStateOf<String?>(null) }
    var status by statusState
    val loadingState = remember { mutableStateOf(false) }
    var loading by loadingState

    // Looks up shows for the current query and reports progress and errors through the screen state.
    suspend fun search() = TvPodcastsSearchTask(loadingState, statusState, container, queryState, showsState)()

    // The opening search runs once when the screen enters composition, inside the effect's
    // coroutine.
    LaunchedEffect(Unit) {
        search()
    }

    // Keyed on the selected show. Picking another show cancels a running episode load and starts a
    // new one. Clearing the selection returns at once and leaves the old episodes in state, where
    // they are not shown.
    LaunchedEffect(selected) {
        val show = selected ?: return@LaunchedEffect
        // The list and status are reset before the feed call, so episodes of the previous show
        // never appear under the new title.
        loading = true
        episodes = emptyList()
        status = null
        runCatching { container.podcastRepository.episodes(show) }
            .onSuccess { loaded ->
                episodes = loaded
                // A feed that loads but yields no episodes is reported as a status message, not an
                // error.
                if (loaded.isEmpty()) status = "This feed has no playable episodes."
            }
            .onFailure { if (it !is kotlinx.coroutines.CancellationException) status = "Podcast feed unavailable: ${it.message}" }
        // Cleared after success, failure or cancellation alike.
        loading = false
    }

    // Back returns from a show's episodes to the show list while a show is open.
    BackHandler(enabled = selected != null) { selected = null }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(selected?.title ?: "Podcasts", color = TrackDropYellow, fontSize = 28.sp)
        if (selected == null) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.weight(1f),
                    singleLine = true,
                    label = { Text("Search podcasts", fontSize = 14.sp, maxLines = 1) },
                )
                TvAction("Search") {
                    // The flag is raised before launching, so the progress bar appears on the same
                    // frame as the press. The search task receives the same loading state.
                    loading = true
                    scope.launch {
                        search()
                    }
                }
            }
        } else {
            Text("Recent episodes from this feed", color = TrackDropCyan)
            TvAction("Back to shows") { selected = null }
        }
        if (loading) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        status?.let { MessageCard(it) }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (selected == null) {
                // Show rows receive the writable selection state. Setting it starts the episode
                // effect above.
                items(shows.size) { TvPodcastsShowItem(shows, selectedState)(this, it) }
            } else {
                // Episode rows receive the container so they can reach the playback services it
                // holds.
                items(episodes.size) { TvPodcastEpisodeItem(episodes, container)(this, it) }
            }
        }
    }
}

private fun readQuery(state: MutableState<String>): String = state.value

private fun readTracks(state: MutableState<List<SoundCloudTrack>>): List<SoundCloudTrack> = state.value

private fun readMessage(state: MutableState<String?>): String? = state.value

private fun readLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setLoading(state: MutableState<Boolean>, loading: Boolean) {
    state.value = loading
}

// Searches SoundCloud for the current query; an empty or failed result is reported through the message state.
suspend fun searchTracks(
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    container: AppContainer,
    query: MutableState<String>,
    tracks: MutableState<List<SoundCloudTrack>>,
) {
    // The flag is raised and the previous message cleared before the repository call.
    setLoading(loading, true)
    setMessage(message, null)
    val result = runCatching { container.soundCloudRepository.search(readQuery(query)) }
    // Tracks are replaced only on success, so a failed search leaves the previous results visible
    // with the error above them.
    result.onSuccess { list ->
        setTracks(tracks, list)
        if (list.isEmpty()) setMessage(message, "No SoundCloud mixes found.")
    }.onFailure { err -> setMessage(message, "SoundCloud unavailable: ${err.message}") }
    // Cleared after both outcomes, so the progress bar always ends hidden.
    setLoading(loading, false)
}

fun onQueryChange(state: MutableState<String>, query: String) = setQuery(state, query)

fun onSearchClick(
    scope: CoroutineScope,
    state: MutableState<Boolean>,
    message: MutableState<String?>,
    container: AppContainer,
    query: MutableState<String>,
    tracks: MutableState<List<SoundCloudTrack>>,
) {
    scope.launch {
        // Each call launches a separate coroutine on the given scope, with the query text read
        // when the search runs.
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
    // Keys come from trackKey, so two tracks with the same id in one result list would break the
    // lazy list's unique-key rule.
    items(loaded.size, key = { trackKey(loaded[it]) }) { index ->
        TvSoundCloudTrackItemContent(loaded, container, scope, message)(this, index)
    }
}

fun trackKey(track: SoundCloudTrack): Any = track.id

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


private fun writeLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readError(state: MutableState<String?>): String? = state.value

internal suspend fun tvLibraryLoad(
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
    // The request is identified by its category plus the open collection's id. If the user moves
    // from ("Albums", null) to ("Albums", "x") while loading, the answer no longer matches and is
    // dropped.
    val requested = readCategory(category) to readSelected(selected)?.id
    fun isCurrent(): Boolean = requested == (readCategory(category) to readSelected(selected)?.id)
    writeLoading(loading, true)
    setError(error, null)
    // Only appends continue from the stored page path. Without append, or with no stored path, the
    // first page of the current view is requested.
    val path = if (append) readNextPath(nextPath) else null
    runCatching {
        val repository = container.appleMusicRepository
        // "Songs" and any open album or playlist both list songs. Only the top-level "Albums" and
        // playlist views list collections.
        if (readCategory(category) == "Songs" || readSelected(selected) != null) {
            val target = readSelected(selected)
            // An open collection lists its tracks under a path built from its kind's apiPath and
            // its id. Otherwise the whole song library is listed, with 100 items per page.
            val firstPath = target?.let {
                "/v1/me/library/${it.kind.apiPath}/${it.id}/tracks?limit=100"
            } ?: "/v1/me/library/songs?limit=100"
            val pageResult = repository.librarySongs(path ?: firstPath)
            if (isCurrent()) {
                // Appended pages are merged and de-duplicated by id, keeping the first occurrence.
                // This keeps lazy-list keys unique even if a page repeats songs already shown.
                setSongs(songs, if (append) (readSongs(songs) + pageResult.first).distinctBy { it.id } else pageResult.first)
                // The second element of the page result is stored as the next path. Null hides
                // "Load more".
                setNextPath(nextPath, pageResult.second)
            }
        } else {
            // "Albums" maps to ALBUM, and every other non-song category maps to PLAYLIST.
            val kind = if (readCategory(category) == "Albums") {
                AppleMusicCollectionKind.ALBUM
            } else {
                AppleMusicCollectionKind.PLAYLIST
            }
            // The first page uses the repository's default path for the kind, and later pages use
            // the stored path.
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
        if (isCurrent()) {
            // Only errors for the view still on screen are shown. A null exception message leaves
            // no card.
            setError(error, it.message)
        }
    }
    // Loading is cleared after success or failure of a current request, so startLoadIfIdle can
    // launch again; a dropped result leaves the flag to the load for the new view.
    if (isCurrent()) writeLoading(loading, false)
}

private fun clearSelected(state: MutableState<AppleMusicCollection?>) {
    setSelected(state, null)
}

/**
 * Clearing the selection and setting the category in one handler lets the library effect restart
 * once for the new category.
 */
private fun clearSelectedAndSetTitle(state: MutableState<AppleMusicCollection?>, title: MutableState<String>, value: String) {
    clearSelected(state)
    setTitle(title, value)
}

/**
 * Sets the category back to "TrackDrop", the cloud playlists view that TvLibrary starts on.
 */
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
    // The loading flag is read at click time, so a second "Load more" during a page load starts
    // nothing. The launched load always appends.
    if (!readLoading(loading)) {
        scope.launch {
            tvLibraryLoad(category, selected, loading, error, nextPath, container, songs, collections, append = true)
        }
    }
}

/**
 * With the flag true the collection is played shuffled.
 */
private fun playSelectedCollection(model: HomeViewModel, value: AppleMusicCollection, shuffle: Boolean) {
    model.playCollection(value, shuffle)
}

// The setters the sections above call.
private fun setTitle(state: MutableState<String>, title: String) { state.value = title }
private fun setSongs(state: MutableState<List<AppleMusicSong>>, list: List<AppleMusicSong>) { state.value = list }
private fun setCollections(state: MutableState<List<AppleMusicCollection>>, list: List<AppleMusicCollection>) { state.value = list }
private fun setSelected(state: MutableState<AppleMusicCollection?>, collection: AppleMusicCollection?) { state.value = collection }
private fun setNextPath(state: MutableState<String?>, path: String?) { state.value = path }
private fun setError(state: MutableState<String?>, error: String?) { state.value = error }
private fun setTracks(state: MutableState<List<SoundCloudTrack>>, list: List<SoundCloudTrack>) { state.value = list }
private fun setMessage(state: MutableState<String?>, message: String?) { state.value = message }
private fun setQuery(state: MutableState<String>, query: String) { state.value = query }

/**
 * The Radio search starts from "Apple Music" as its seed artist.
 */
private fun newQueryState(): MutableState<String> = mutableStateOf("Apple Music")

// Looks up stations for the query; an empty result or the failure shows as the message.
private fun search(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    container: AppContainer,
    query: MutableState<String>,
    stations: MutableState<List<AppleMusicCollection>>,
) {
    scope.launch {
        // The flag and message are reset inside the launched coroutine, so they change only once
        // it starts running.
        loading.value = true
        message.value = null
        runCatching { container.appleMusicRepository.stations(readQuery(query)) }
            .onSuccess { stations.value = it; if (it.isEmpty()) message.value = "No Apple Music stations found." }
            .onFailure { message.value = it.message }
        loading.value = false
    }
}

private fun onSearchClicked(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    container: AppContainer,
    query: MutableState<String>,
    stations: MutableState<List<AppleMusicCollection>>,
) = search(scope, loading, message, container, query, stations)

private fun LazyListScope.stationsContent(
    stations: MutableState<List<AppleMusicCollection>>,
    container: AppContainer,
    message: MutableState<String?>,
) {
    val loaded = stations.value
    // The station list is captured once so the key lambda and the item content read the same list.
    // Station ids must be unique.
    items(loaded.size, key = { loaded[it].id }) { TvRadioStationItem(loaded, container, message)(this, it) }
}

internal suspend fun searchPodcasts(
    loading: MutableState<Boolean>,
    status: MutableState<String?>,
    container: AppContainer,
    query: MutableState<String>,
    shows: MutableState<List<PodcastShow>>,
) {
    loading.value = true
    status.value = null
    runCatching { container.podcastRepository.search(query.value) }
        .onSuccess { shows.value = it }
        .onFailure { status.value = it.message }
    loading.value = false
}

// The first path (dots step into nested objects) with a non-blank value; arrays are joined.
fun JSONObject.safeDisplayText(vararg paths: String, fallback: String = ""): String = paths.firstNotNullOfOrNull { path ->
    var node: Any? = this
    // Each dotted segment steps into a nested JSONObject through opt. A missing key or a
    // non-object part makes the node null. "payload.partner_display_name" reads payload and then
    // partner_display_name inside it.
    path.split('.').forEach { node = (node as? JSONObject)?.opt(it) }
    // JSON null yields nothing, so the next path is tried. Arrays become comma-joined element
    // strings, and any other value uses toString. Blank results and the literal "null" are
    // skipped. With paths ("a", "b") where a is "" and b is 5, the result is "5".
    when (val value = node) {
        null, JSONObject.NULL -> null
        is JSONArray -> (0 until value.length()).map { value.opt(it).toString() }.joinToString(", ")
        else -> value.toString()
    }?.takeIf { it.isNotBlank() && it != "null" }
} ?: fallback

// Ask TrackDrop: other players are held while this screen is shown; a chosen song plays when it closes.
@Composable
fun TvAgent(container: AppContainer, navigate: (String) -> Unit) {
    // The prompt and reply are saved across recreation. The suggested actions and resolved songs
    // are remembered only, so they are lost on recreation.
    val scope = rememberCoroutineScope()
    val prompt = rememberSaveable { mutableStateOf("") }
    val reply = rememberSaveable { mutableStateOf("Ask for music or a TrackDrop destination. Music stays paused until this session closes.") }
    val actions = remember { mutableStateOf(emptyList<JSONObject>()) }
    val resolvedSongs = remember { mutableStateOf(emptyList<AppleMusicSong>()) }
    val loading = remember { mutableStateOf(false) }
    // Keyed on the container. beginAgent runs when the screen enters composition. The block's last
    // expression must be the DisposableEffectResult, which here is built by TvAgentDisposeEffect.
    DisposableEffect(container) {
        container.beginAgent()
        TvAgentDisposeEffect(container)
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Ask TrackDrop", color = TrackDropYellow, fontSize = 30.sp)
        OutlinedTextField(prompt.value, { prompt.value = it }, Modifier.fillMaxWidth(), label = { Text("Request") }, singleLine = true)
        TvAction(if (loading.value) "Thinking…" else "Ask") {
            // A blank prompt, or a request already in flight, makes the button do nothing. The
            // label switches to "Thinking…" from the same loading flag.
            if (!loading.value && prompt.value.isNotBlank()) {
                scope.launch { sendAgentMessage(scope, container, loading, resolvedSongs, prompt, reply, actions) }
            }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { tvAgentItem(reply) }
            // Actions carry no key, so their items are identified by position in the list.
            items(actions.value) { action ->
                val type = action.optString("type")
                // Known navigation types map to the screen name passed to navigate. For example,
                // "open_favorites" and "open_library" both open "Your Music". Unknown types fall
                // through to the checks below.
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
                when {
                    // The action's title is used as the label when non-blank, otherwise the
                    // destination name.
                    destination != null -> TvAction(action.optString("title").ifBlank { destination }, onClick = { navigate(destination) })
                    // Music-type actions do not navigate. They offer a search whose click handler
                    // receives the action, the prompt and the song list to fill.
                    type in listOf("play_song", "build_queue", "open_artist", "open_album", "open_playlist") ->
                        TvAction("Find music · ${action.optString("title").ifBlank { "Apple Music" }}", onClick = TvAgentSearchClick(scope, loading, action, prompt, container, resolvedSongs, reply))
                    else -> MessageCard("${action.optString("title").ifBlank { type }}: this action cannot run in this TV build yet.")
                }
            }
            // Songs are keyed by id through tvAgentSongKey, so ids must be unique in the resolved
            // list.
            items(resolvedSongs.value, key = ::tvAgentSongKey) { song ->
                TvAction("Play after closing · ${song.title} · ${song.artist}", Modifier.fillMaxWidth(), onClick = TvAgentSelectSong(container, song, reply))
            }
        }
    }
}

@Composable
fun SearchScreen(container: AppContainer, tv: Boolean) {
    // Both view models are looked up by fixed keys. Another screen asking for "favorites" in the
    // same owner gets the same FavoritesViewModel.
    val vm = viewModel<SearchViewModel>(key = "search", factory = viewModelFactory { SearchViewModel(container) })
    val favorites = viewModel<FavoritesViewModel>(key = "favorites", factory = viewModelFactory { FavoritesViewModel(container) })
    val state by vm.state.collectAsStateWithLifecycle()
    val favoritesState by favorites.state.collectAsStateWithLifecycle()
    // Remembered per view model so the same search action object is passed on each recomposition.
    val search = remember(vm) { SearchScreenSearchAction(vm) }
    val collection = state.selectedCollection
    // Back closes an open collection and returns to the results, but only while one is open.
    BackHandler(enabled = collection != null) { vm.dismissCollection() }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item {
            // TV gets its own entry composable. Other devices get a text field with a trailing
            // search button that triggers the same action.
            if (tv) TvSearchEntry(state.query, vm::setQuery, search)
            else OutlinedTextField(state.query, vm::setQuery, Modifier.fillMaxWidth(), placeholder = ComposableSingletons.searchPlaceholder, leadingIcon = ComposableSingletons.searchLeadingIcon, trailingIcon = { IconButton(onClick = search, content = ComposableSingletons.searchButtonIcon) }, singleLine = true)
        }
        if (state.loading) item(content = ComposableSingletons.searchLoadingBar)
        state.message?.let { item { MessageCard(it) } }
        favoritesState.errorMessage?.let { item { MessageCard(it) } }
        // An open collection replaces the result sections with its header, status rows and songs.
        if (collection != null) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    TvAction("‹ Results", onClick = vm::dismissCollection)
                    Text(collection.title, Modifier.weight(1f), fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    TvAction("Play", onClick = { vm.playCollection(collection) })
                    TvAction("Shuffle", onClick = { vm.playCollection(collection, shuffle = true) })
                }
            }
            if (state.collectionLoading) item(content = ComposableSingletons.collectionLoadingBar)
            // A notice row appears when the collection's songs came from the offline cache.
            if (state.collectionFromCache) item(content = ComposableSingletons.offlineCacheNotice)
            val songs = state.collectionSongs
            // Collection songs are keyed by id. Each row receives play, queue, favorite and
            // playlist callbacks from the two view models.
            items(songs.size, key = { songs[it].id }) { index ->
                DetailSheetSongItem(songs, vm::play, vm::queue, favorites::toggleFavorite, favorites::requestPlaylist)(this, index)
            }
        } else {
            val results = state.results
            // The empty-results card appears only when nothing is loading, no message is shown and
            // the query is non-blank. This keeps it from showing before the first search.
            if (results.isEmpty && !state.loading && state.message == null && state.query.isNotBlank()) item(content = ComposableSingletons.noSearchResultsCard)
            if (results.artists.isNotEmpty()) {
                item(content = ComposableSingletons.artistsTitle)
                item { CollectionRail(results.artists, SearchScreenOpenCollectionFirst(vm)) }
            }
            if (results.albums.isNotEmpty()) {
                item(content = ComposableSingletons.albumsTitle)
                item { CollectionRail(results.albums, SearchScreenOpenCollectionSecond(vm)) }
            }
            if (results.songs.isNotEmpty()) {
                item(content = ComposableSingletons.songsTitle)
                items(results.songs.size, key = { results.songs[it].id }) { SearchItemContent(results.songs, vm, favorites)(this, it) }
            }
            if (results.playlists.isNotEmpty()) {
                item(content = ComposableSingletons.playlistsTitle)
                item { CollectionRail(results.playlists, SearchScreenOpenCollectionThird(vm)) }
            }
            // The provider card is always the last row in results mode.
            item(content = ComposableSingletons.providerBoundariesCard)
        }
    }
    // The dialog is shown while the favorites state holds a song waiting for a playlist. The name
    // field resets for each new song because it is remembered per song.
    favoritesState.pendingPlaylistSong?.let { song ->
        var name by remember(song) { mutableStateOf("") }
        TvLibraryDialog(title = "Add ${song.title} to a TrackDrop playlist", close = favorites::dismissPlaylistPicker) {
            val playlists = favoritesState.playlists
            items(playlists.size) { PlaylistItemContent(playlists, favorites::addToTrackDropPlaylist)(this, it) }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(name, { name = it }, Modifier.weight(1f), label = ComposableSingletons.newPlaylistNameLabel, singleLine = true)
                    // A blank name is ignored and the name is trimmed, so "  Mix " creates "Mix".
                    IconButton(onClick = { if (name.isNotBlank()) favorites.createPlaylist(name.trim()) }, content = ComposableSingletons.createPlaylistIcon)
                }
            }
        }
    }
}

/**
 * The factory ignores modelClass and casts whatever create returns. The caller must request the
 * same type that create builds.
 */
private fun <T : ViewModel> viewModelFactory(create: () -> T) = object : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <V : ViewModel> create(modelClass: Class<V>): V = create() as V
}

@Composable
private fun CollectionRail(collections: List<AppleMusicCollection>, open: (AppleMusicCollection) -> Unit) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(14.dp), contentPadding = PaddingValues(2.dp)) {
        // Items are keyed by collection id, so a rail must not contain duplicate ids.
        items(collections, key = { it.id }) { CollectionRailItem(it, open) }
    }
}

// Profile: the signed-in account with sign-out, otherwise the TV sign-in.
@Composable
fun AccountScreen(container: AppContainer, account: AccountState) {
    // Any state other than SignedIn shows the TV sign-in instead of the profile.
    if (account !is AccountState.SignedIn) return TvAccountSignIn(container)
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("Profile", color = TrackDropYellow, fontSize = 30.sp)
        // The display name is appended only when present, giving "Signed in to TrackDrop as Name"
        // or just "Signed in to TrackDrop".
        MessageCard("Signed in to TrackDrop" + (account.profile.displayName?.let { " as $it" } ?: ""))
        TvAction("Sign out of TrackDrop") { container.accountRepository.signOut() }
    }
}

// Your Music's TrackDrop side: playlists (opened to their songs) or liked songs.
@Composable
fun TvCloudLibrary(container: AppContainer, view: String, back: () -> Unit) {
    // These share keys with SearchScreen and TvLibrary, so the same view model instances are used
    // here within the same owner.
    val favorites = viewModel<FavoritesViewModel>(key = "favorites", factory = viewModelFactory { FavoritesViewModel(container) })
    val model = viewModel<HomeViewModel>(key = "tvHome", factory = viewModelFactory { HomeViewModel(container) })
    val state by favorites.state.collectAsStateWithLifecycle()
    // Remembered per view, so switching between playlists and liked songs closes any open
    // playlist.
    var openId by remember(view) { mutableStateOf<String?>(null) }
    var actionSong by remember { mutableStateOf<AppleMusicSong?>(null) }
    // The open playlist is looked up by id in the current state. If a refresh or delete removes
    // it, the view falls back to the playlist grid.
    val playlist = state.playlists.firstOrNull { it.id == openId }
    // Back closes the playlist and also calls the parent's back, which TvLibrary uses to set its
    // category to "TrackDrop".
    BackHandler(enabled = playlist != null) { openId = null; back() }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            if (playlist != null) TvAction("‹ Playlists") { openId = null; back() }
            Text(playlist?.name ?: "TrackDrop · $view", Modifier.weight(1f), fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The playlist is deleted and closed in the same press, so the grid shows next.
            if (playlist != null) TvAction("Delete playlist") { favorites.deletePlaylist(playlist.id); openId = null }
            TvAction("Refresh", onClick = favorites::refresh)
        }
        if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = TrackDropCyan)
        state.errorMessage?.let { MessageCard(it) }
        if (state.fromCache) MessageCard("Previously loaded TrackDrop library — offline cache")
        // An open playlist shows its songs. The liked view shows liked songs. Otherwise songs
        // stays null and the playlist grid is drawn.
        val songs = playlist?.songs ?: state.songs.takeIf { view == "Liked Songs" }
        if (songs != null) {
            TvSavedGroups(songs) { song -> TvSavedSongRow(song, { model.play(song) }, { model.addUpNext(song) }, { actionSong = song }) }
        } else {
            TvSavedGroups(state.playlists) { item -> TvCloudPlaylistRow(item, "Open") { openId = item.id } }
        }
        // The empty text is held back while loading or when an error card is already shown.
        if (!state.isLoading && state.errorMessage == null && (songs ?: state.playlists).isEmpty()) Text("Nothing saved here yet.", color = TvMuted, fontSize = 14.sp)
    }
    // The action dialog stays open while a song is chosen, and each action clears the choice to
    // close it.
    actionSong?.let { song ->
        TvLibraryDialog(song.title, { actionSong = null }) {
            item { TvSavedSongInfo(song, "TrackDrop") }
            item { TvAction("Play now", Modifier.fillMaxWidth()) { model.play(song); actionSong = null } }
            item { TvAction("Play next", Modifier.fillMaxWidth()) { model.addUpNext(song); actionSong = null } }
            // Inside a playlist the song is removed from that playlist. Otherwise the song comes
            // from the liked list and its liked flag is toggled.
            if (playlist != null) item { TvAction("Remove from playlist", Modifier.fillMaxWidth()) { favorites.removeFromPlaylist(song.id, playlist); actionSong = null } }
            else item { TvAction("Remove from liked songs", Modifier.fillMaxWidth()) { favorites.toggleFavorite(song); actionSong = null } }
        }
    }
}

@Composable
fun TvCloudPlaylistRow(playlist: TrackDropPlaylist, actionLabel: String, onPick: () -> Unit) {
    // The playlist's own artwork is preferred, then the first song's artwork. The subtitle counts
    // the songs.
    TvMediaRow(playlist.artworkUrl ?: playlist.songs.firstOrNull()?.artworkUrl, playlist.name, "${playlist.songs.size} songs · TrackDrop", onPick, actionLabel = actionLabel)
}

// Rows in groups of three, two groups side by side, paged like TvCollectionPages.
@Composable
fun <T : Any> TvSavedGroups(items: List<T>, row: @Composable (T) -> Unit) {
    // Items are split into pages of three, so seven items give pages of 3, 3 and 1.
    val pages = items.chunked(3)
    val pager = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val visiblePage by remember(pager, pages.size) {
        // Two pages fit side by side, so the last page may never become the first visible one.
        // When the row cannot scroll further and has moved at all, the last page counts as
        // visible. With pages 0 to 2 and page 1 first visible at the end, this gives 2. Otherwise
        // the first visible index is used, clamped so an empty list gives 0.
        derivedStateOf { if (!pager.canScrollForward && pager.firstVisibleItemIndex > 0) pages.lastIndex else pager.firstVisibleItemIndex.coerceAtMost(pages.lastIndex.coerceAtLeast(0)) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Each page takes half the width left after one group gap and the 2dp content padding
            // on both sides.
            val cardWidth = (maxWidth - TvRailGroupGap - 4.dp) / 2f
            LazyRow(state = pager, contentPadding = PaddingValues(2.dp), horizontalArrangement = Arrangement.spacedBy(TvRailGroupGap)) {
                items(pages.size) { page ->
                    Column(Modifier.width(cardWidth), verticalArrangement = Arrangement.spacedBy(TvRailItemGap)) {
                        pages[page].forEach { row(it) }
                    }
                }
            }
        }
        // The pager appears only with more than one page. Moving forward scrolls to the chosen
        // page. Moving back scrolls to the smaller of the chosen page and one before the first
        // visible page, never below 0. From first visible 3, picking 2 scrolls to 2.
        if (pages.size > 1) TvGroupPager(visiblePage, pages.size) { scope.launch { scrollSavedGroupsToItem(pager, if (it < visiblePage) minOf(it, pager.firstVisibleItemIndex - 1).coerceAtLeast(0) else it) } }
    }
}

@Composable
fun TvSavedSongRow(song: AppleMusicSong, onPlay: () -> Unit, onQueue: () -> Unit, onOpen: () -> Unit) {
    // Tapping the row plays the song, while "Next" queues it and "More" opens the action dialog.
    TvSavedMediaRow(song.artworkUrl, song.title, song.artist, onPlay) {
        TvAction("Next", onClick = onQueue)
        TvAction("More", onClick = onOpen)
    }
}

@Composable
fun TvSavedMediaRow(artwork: String?, title: String, subtitle: String, onOpen: () -> Unit, actions: @Composable () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The media row takes the remaining width, so the action buttons stay at the end of the
        // row.
        Box(Modifier.weight(1f)) { TvMediaRow(artwork, title, subtitle, onOpen, actionLabel = "Open") }
        actions()
    }
}

@Composable
fun TvSavedSongInfo(song: AppleMusicSong, sourceName: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
        RemoteArtwork(song.artworkUrl, Modifier.size(96.dp), 12.dp)
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(song.artist, color = TrackDropCyan)
            song.album?.let { Text(it, color = TvMuted, fontSize = 13.sp) }
            // The duration is shown only when known, formatted as minutes and padded seconds, so
            // 215000 gives "3:35".
            song.durationMs?.let { Text("${it / 60000}:${((it / 1000) % 60).toString().padStart(2, '0')}", color = TvMuted, fontSize = 13.sp) }
            Text(sourceName, color = TvMuted, fontSize = 13.sp)
        }
    }
}

@Composable
fun TvLibraryDialog(title: String, close: () -> Unit, content: LazyListScope.() -> Unit) {
    // Turning off the platform default width lets the 620dp width below apply.
    Dialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.width(620.dp), shape = RoundedCornerShape(22.dp), color = Color(0xFF181320)) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                // Weight without fill lets the list shrink to its content, but it cannot grow past
                // the space left, so the Close button stays inside the dialog.
                LazyColumn(Modifier.weight(1f, fill = false), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
                TvAction("Close", onClick = close)
            }
        }
    }
}
