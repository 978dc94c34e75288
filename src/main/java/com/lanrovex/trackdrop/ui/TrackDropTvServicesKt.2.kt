package com.lanrovex.trackdrop.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.podcasts.PodcastEpisode
import com.lanrovex.trackdrop.podcasts.PodcastShow
import kotlinx.coroutines.launch

@Composable
fun TvPodcasts(container: AppContainer) {
    val scope = rememberCoroutineScope()
    // Only the query is saved across recreation. The results are fetched again.
    var query by rememberSaveable { mutableStateOf("indie music") }
    var shows by remember { mutableStateOf<List<PodcastShow>>(emptyList()) }
    var selected by remember { mutableStateOf<PodcastShow?>(null) }
    var episodes by remember { mutableStateOf<List<PodcastEpisode>>(emptyList()) }
    var status by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }

    // Looks up shows for the current query and reports progress and errors through the screen state.
    suspend fun search() {
        loading = true
        status = null
        runCatching { container.podcastRepository.search(query) }
            .onSuccess { shows = it }
            .onFailure { status = it.message }
        loading = false
    }

    LaunchedEffect(Unit) {
        search()
    }

    // Keyed on the selection, so choosing another show cancels the previous load and starts a new
    // one. Clearing the selection runs this again, but it returns at once.
    LaunchedEffect(selected) {
        val show = selected ?: return@LaunchedEffect
        loading = true
        // Drop the previous feed's episodes so they are not shown while this feed loads.
        episodes = emptyList()
        status = null
        runCatching { container.podcastRepository.episodes(show) }
            .onSuccess { loaded ->
                episodes = loaded
                if (loaded.isEmpty()) status = "This feed has no playable episodes."
            }
            .onFailure { status = "Podcast feed unavailable: ${it.message}" }
        loading = false
    }

    // Back is only intercepted while a show is open. On the show list it passes through to the
    // system.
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
                    // Set before launching so the progress bar appears in the same frame as the
                    // tap, not when the coroutine starts.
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
                items(shows) { show ->
                    TvAction("${show.title} · ${show.author}") { selected = show }
                }
            } else {
                items(episodes) { episode ->
                    TvAction("${episode.title} · ${episode.durationText}") {
                        // The whole episode list becomes the queue, labelled by position (for
                        // example "3/10" for the third of ten), and playback starts at the tapped
                        // item. If two episodes compare equal, indexOf picks the first.
                        container.mediaConnection.replaceQueue(
                            episodes.mapIndexed { index, item ->
                                item.toQueuedMedia("${index + 1}/${episodes.size}")
                            },
                            episodes.indexOf(episode),
                        )
                        container.mediaConnection.play()
                    }
                }
            }
        }
    }
}
