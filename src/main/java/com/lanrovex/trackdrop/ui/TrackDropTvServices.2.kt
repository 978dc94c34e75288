/*
 * Builds three TV screens: an Apple Music radio station search, an agent request screen, and a
 * podcast browser. Each composable keeps its own remembered state and starts repository or service
 * calls in a coroutine scope tied to the composition, then writes the results back into state so
 * the lists recompose. TvAgent keeps an agent session open with beginAgent and endAgent for as
 * long as it is composed, and passes the JSON actions it gets back to handle, which turns them
 * into navigation routes or new request text. TvPodcasts switches its list between search results
 * and the episodes of the selected show, reloading episodes whenever the selection changes.
 */
package com.lanrovex.trackdrop.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import coil.compose.AsyncImage
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.core.model.AppleMusicCollection
import com.lanrovex.trackdrop.core.model.AppleMusicSong
import com.lanrovex.trackdrop.playback.ForegroundStreamPlayer
import com.lanrovex.trackdrop.podcasts.PodcastEpisode
import com.lanrovex.trackdrop.podcasts.PodcastShow
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
private fun TvRadio(
    container: AppContainer,
    modifier: Modifier = Modifier,
) {
    // This scope belongs to the composition, so any search or play coroutine still running is
    // cancelled when TvRadio leaves the screen.
    val scope = rememberCoroutineScope()
    // The query starts prefilled, but no search runs until Search is pressed, so the station list
    // starts empty.
    var query by remember { mutableStateOf("Apple Music") }
    var stations by remember { mutableStateOf<List<AppleMusicCollection>>(emptyList()) }
    var message by remember { mutableStateOf<String?>(null) }
    // While a search runs, the Search button is disabled, so the button cannot start a second
    // search at the same time.
    var loading by remember { mutableStateOf(false) }

    // Looks up stations for the current query and reports an empty result or the failure message.
    fun search() {
        scope.launch {
            loading = true
            message = null
            // A failure keeps the previous station list and replaces only the message; if the
            // exception has no message, the message row disappears because message?.let draws
            // nothing for null.
            runCatching { container.appleMusicRepository.stations(query) }
                .onSuccess {
                    stations = it
                    if (it.isEmpty()) message = "No Apple Music stations found."
                }
                .onFailure { message = it.message }
            // This runs after both the success and failure branches, so the button is enabled
            // again either way.
            loading = false
        }
    }

    Column(
        modifier = modifier.fillMaxSize().padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(54.dp).clip(MaterialTheme.shapes.large).background(Brush.linearGradient(listOf(TdPink, TdGreen))),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Rounded.Radio, contentDescription = null, tint = Color.Black) }
            Spacer(Modifier.width(14.dp))
            Column {
                Text("Apple Music Radio", color = TdText, style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold)
                Text("Play station streams and scan metadata.", color = TdMuted)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text("Station search") },
                singleLine = true,
                modifier = Modifier.widthIn(min = 340.dp, max = 520.dp),
            )
            Button(onClick = { search() }, enabled = !loading) { Text("Search") }
        }
        message?.let { Text(it, color = TdMuted) }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // Station ids are used as lazy-list keys, so two results with the same id would break
            // the list.
            items(stations, key = { it.id }) { station ->
                TvStationResultCard(
                    station = station,
                    onPlay = {
                        scope.launch {
                            // Playing is launched separately from search and is not gated by
                            // loading, so a station can be started while a search is still
                            // running; the result only changes the message line.
                            runCatching { container.appleMusicPlayback.playStation(station.id) }
                                .onSuccess { message = "Playing ${station.name}." }
                                .onFailure { message = it.message }
                        }
                    },
                )
            }
        }
    }
}

@Composable
private fun TvStationResultCard(
    station: AppleMusicCollection,
    onPlay: () -> Unit,
) {
    // The whole TV Surface is the focus and click target, so selecting anywhere on the card calls
    // onPlay.
    Surface(
        colors = ClickableSurfaceDefaults.colors(containerColor = Color(0xFF141326), contentColor = TdText),
        shape = ClickableSurfaceDefaults.shape(MaterialTheme.shapes.medium),
        onClick = onPlay,
        modifier = Modifier.fillMaxWidth().height(76.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxSize().padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Icon(Icons.Rounded.PlayArrow, contentDescription = null, tint = TdGreen)
            Column(Modifier.weight(1f)) {
                Text(station.name, color = TdText, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The subtitle falls back from curator to artist to a fixed label when both are
                // null.
                Text(station.curatorName ?: station.artistName ?: "Apple Music", color = TdMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // isLive is nullable, and comparing it with true treats null as not live.
            if (station.isLive == true) TvBadge("Live", TdPink)
        }
    }
}

/**
 * TvAgent sends the typed request to the AI proxy, shows the reply message, lists the returned
 * actions as rows, and offers the songs found for the reply's search terms as playable candidates.
 */
@Composable
fun TvAgent(container: AppContainer, navigate: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    // input and message survive configuration changes through rememberSaveable, but actions and
    // songs use plain remember and come back empty.
    var input by rememberSaveable { mutableStateOf("") }
    var message by rememberSaveable { mutableStateOf("Ask for music or a TrackDrop destination. Music stays paused until this session closes.") }
    var actions by remember { mutableStateOf(emptyList<JSONObject>()) }
    var songs by remember { mutableStateOf(emptyList<AppleMusicSong>()) }
    var thinking by remember { mutableStateOf(false) }

    // The agent session stays open while this screen is shown.
    DisposableEffect(container) {
        container.beginAgent()
        onDispose { container.endAgent() }
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Ask TrackDrop", color = TrackDropYellow, fontSize = 30.sp)
        OutlinedTextField(
            value = input,
            onValueChange = { input = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Request") },
            singleLine = true,
        )
        TvAction(if (thinking) "Thinking…" else "Ask") {
            // Presses are ignored while a request is in flight or when the input is blank.
            if (!thinking && input.isNotBlank()) {
                scope.launch {
                    thinking = true
                    // ask and searchCatalog run one after the other, so the candidate songs always
                    // come from the search terms of the same answer whose message is shown.
                    val result = container.aiProxy.ask(input)
                    message = result.message
                    actions = result.actions
                    songs = container.music.searchCatalog(result.songSearchTerms)
                    thinking = false
                }
            }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { Text(message) }
            // Opening an action runs handle; search-type actions only rewrite the text field
            // through the input setter, and the user must press Ask again to send the new text.
            items(actions) { action -> JsonRow(action) { opened -> handle(navigate, opened) { input = it } } }
            // Song ids are the keys, so the catalog search must not return duplicate ids.
            items(songs, key = { it.id }) { song ->
                with(song) {
                    TvAction("Play candidate: $title by $artistName") {
                        // Playback starts straight from the click lambda, and the message is then
                        // replaced with the song being played.
                        container.music.play(song)
                        message = "Playing $title by $artistName"
                    }
                }
            }
        }
    }
}

/**
 * Reads the "action" field and ignores any value it does not recognise; optString returns an empty
 * string for a missing key. For show_screen, a known screen name maps to a route and anything else
 * goes to "home". For example, {"action":"search_music","query":"jazz"} sets the input to "Find
 * jazz", and play_search_result with the same query gives "PLAY jazz".
 */
private fun handle(navigate: (String) -> Unit, action: JSONObject, input: (String) -> Unit) {
    when (action.optString("action")) {
        "show_screen" -> navigate(
            when (action.optString("screen")) {
                "heard_view" -> "heard"
                "artists" -> "artists"
                "liked_songs" -> "liked"
                "playlists" -> "playlists"
                "playback" -> "playback"
                else -> "home"
            },
        )
        "search_music" -> input("Find ${action.optString("query")}")
        "play_search_result" -> input("PLAY ${action.optString("query")}")
    }
}

// Podcast search, the show and episode lists, and the now-playing panel for TV.
@Composable
fun TvPodcasts(container: AppContainer) {
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var shows by remember { mutableStateOf<List<PodcastShow>>(emptyList()) }
    var selectedShow by remember { mutableStateOf<PodcastShow?>(null) }
    var episodes by remember { mutableStateOf<List<PodcastEpisode>>(emptyList()) }
    var status by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // Back is intercepted only while a show is selected, so the first press returns to the results
    // and later presses are left to the rest of the app.
    BackHandler(enabled = selectedShow != null) { selectedShow = null }

    // Loads the episodes whenever a show gets selected.
    LaunchedEffect(selectedShow) {
        // Clearing the selection does no loading and leaves the old episodes in state; they stay
        // hidden because the list shows search results whenever selectedShow is null.
        val show = selectedShow ?: return@LaunchedEffect
        busy = true
        status = null
        episodes = emptyList()
        // The previous show's episodes are cleared first, so on failure only the error message is shown.
        runCatching { container.podcastRepository.episodes(show.id) }
            .onSuccess { episodes = it }
            .onFailure {
                // A new selection restarts this effect and cancels the running load. runCatching
                // would otherwise swallow that cancellation, so it is rethrown after busy is
                // cleared so the spinner does not stay on.
                if (it is CancellationException) {
                    busy = false
                    throw it
                }
                // The status becomes null when the exception has no message, so no card is shown
                // for it.
                status = it.message
            }
        busy = false
    }

    Row(Modifier.fillMaxSize().padding(32.dp), horizontalArrangement = Arrangement.spacedBy(28.dp)) {
        Column(Modifier.weight(0.42f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            TvTextField(query, { query = it }, "Search your podcast providers")
            Button(onClick = {
                scope.launch {
                    busy = true
                    status = null
                    runCatching { container.podcastRepository.search(query) }
                        .onSuccess { shows = it; if (it.isEmpty()) status = "No podcasts found." }
                        .onFailure { status = "Podcast discovery unavailable: ${it.message}" }
                    // busy is the same flag the episode load sets, so the spinner and the Search
                    // button reflect whichever of the two wrote it last.
                    busy = false
                }
            }, enabled = !busy) { Text("Search podcasts") }
            if (busy) CircularProgressIndicator()
            status?.let { MessageCard(it) }
            if (selectedShow != null) {
                TvSecondaryButton("Back to results", { selectedShow = null })
                // orEmpty covers the null type of selectedShow, even though this branch runs only
                // when it is set.
                Text(selectedShow?.title.orEmpty())
            }
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Only one list is shown at a time: show cards when nothing is selected, the
                // selected show's episodes otherwise.
                if (selectedShow == null) {
                    items(shows, key = { it.id }) { show ->
                        Card(Modifier.fillMaxWidth().clickable { selectedShow = show }) {
                            Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                                // The artwork is made non-focusable and given an empty
                                // description, so D-pad focus and accessibility go to the
                                // clickable card rather than the image.
                                AsyncImage(show.artworkUrl, null, contentScale = ContentScale.Crop, modifier = Modifier.width(82.dp).aspectRatio(1f).clip(MaterialTheme.shapes.small).focusable(false).semantics { contentDescription = "" })
                                Column {
                                    Text(show.title)
                                    Text(show.creator)
                                    Text(show.source)
                                }
                            }
                        }
                    }
                } else {
                    items(episodes, key = { it.id }) { episode ->
                        TvStationRow(episode.title, "${episode.publishedLabel} · ${episode.sourceLabel}") {
                            // Episodes are handed to the shared stream player, which the
                            // now-playing panel beside this column presents.
                            container.streamPlayer.playPodcast(episode)
                        }
                    }
                }
            }
        }
        // The now-playing panel stays in the row whether results or episodes are being shown.
        TvStreamNowPlaying(container)
    }
}
