package com.lanrovex.trackdrop.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.playback.ForegroundStreamPlayer
import com.lanrovex.trackdrop.podcasts.PodcastEpisode
import com.lanrovex.trackdrop.podcasts.PodcastShow
import kotlinx.coroutines.launch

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
    // Back only clears the selected show while one is open. With no show selected, the handler is
    // disabled and back passes through to the enclosing screen.
    BackHandler(enabled = selectedShow != null) { selectedShow = null }

    // Loads the episodes whenever a show gets selected.
    LaunchedEffect(selectedShow) {
        // The effect restarts, cancelling any earlier load, each time the selection changes.
        // Clearing the selection loads nothing, and the old episode list stays in state but is not
        // shown.
        val show = selectedShow ?: return@LaunchedEffect
        busy = true
        status = null
        // On failure the previous episode list is kept and only the error message is shown.
        runCatching { container.podcastRepository.episodes(show.id) }
            .onSuccess { episodes = it }
            .onFailure { status = it.message }
        busy = false
    }

    Row(Modifier.fillMaxSize().padding(32.dp), horizontalArrangement = Arrangement.spacedBy(28.dp)) {
        Column(Modifier.weight(0.42f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            TvTextField(query, { query = it }, "Search your podcast providers")
            // Search and episode loading share the busy flag, so this button stays disabled while
            // either is running.
            Button(onClick = {
                scope.launch {
                    busy = true
                    status = null
                    // A failed search keeps the previous results. An empty result clears the list
                    // and shows a message instead.
                    runCatching { container.podcastRepository.search(query) }
                        .onSuccess { shows = it; if (it.isEmpty()) status = "No podcasts found." }
                        .onFailure { status = "Podcast discovery unavailable: ${it.message}" }
                    busy = false
                }
            }, enabled = !busy) { Text("Search podcasts") }
            if (busy) CircularProgressIndicator()
            status?.let { MessageCard(it) }
            if (selectedShow != null) {
                TvSecondaryButton("Back to results", { selectedShow = null })
                Text(selectedShow?.title.orEmpty())
            }
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                if (selectedShow == null) {
                    // Show ids must be unique within the results, since LazyColumn rejects
                    // duplicate keys.
                    items(shows, key = { it.id }) { show ->
                        Card(Modifier.fillMaxWidth().clickable { selectedShow = show }) {
                            Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                                // The artwork is kept out of focus and screen-reader output, so
                                // D-pad focus and speech go to the card and its text.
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
                    // Episode ids must also be unique, for the same reason as the show keys.
                    items(episodes, key = { it.id }) { episode ->
                        TvStationRow(episode.title, "${episode.publishedLabel} · ${episode.sourceLabel}") {
                            container.streamPlayer.playPodcast(episode)
                        }
                    }
                }
            }
        }
        TvStreamNowPlaying(container)
    }
}

@Composable
fun TvStreamNowPlaying(container: AppContainer) {
    // Shows whichever provider's player is active, and each player keeps its own state.
    val player: ForegroundStreamPlayer = if (container.soundCloudActive) container.soundCloudPlayer else container.podcastPlayer
    val s = player.state.collectAsState().value
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(if (container.soundCloudActive) "Now Playing · SoundCloud" else "Now Playing · Podcast", color = trackDropCyan)
        Text(s.current?.title ?: "Choose an episode", fontSize = 28.sp)
        Text(s.current?.subtitle.orEmpty(), color = trackDropYellow)
        if (s.buffering) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Formats as minutes:seconds with no hour field. For example, 125000 ms shows as "2:05"
        // and 3725000 ms as "62:05".
        Text("${s.positionMs / 60000}:${((s.positionMs / 1000) % 60).toString().padStart(2, '0')} / ${s.durationMs / 60000}:${((s.durationMs / 1000) % 60).toString().padStart(2, '0')}")
        s.error?.let { MessageCard(it) }
        MessageCard("Each provider has its own player and resume positions. Playback pauses when TrackDrop leaves the foreground.")
    }
}
