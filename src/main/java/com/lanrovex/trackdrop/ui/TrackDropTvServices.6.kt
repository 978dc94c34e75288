package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.soundcloud.SoundCloudTrack

private fun initialQueryState(): MutableState<String> =
    mutableStateOf("")

@Composable
fun TvSoundCloud(container: AppContainer) {
    // Searches launched from this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // rememberSaveable keeps the typed query across activity recreation. The states below use
    // remember, so results, status and loading reset to their starting values then.
    val query = rememberSaveable { initialQueryState() }
    val tracks = remember { mutableStateOf<List<SoundCloudTrack>>(emptyList()) }
    val status = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }

    // Runs a first search when the screen opens.
    LaunchedEffect(Unit) {
        // The key never changes, so this reruns only when the screen re-enters composition; after
        // recreation it searches with the restored query.
        searchSoundCloud(loading, status, container, query, tracks)
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("SoundCloud", color = trackDropYellow, fontSize = 28.sp)
        Text("Public DJ mixes · separate from your Apple Music queue")

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            OutlinedTextField(
                value = queryText(query),
                onValueChange = { onQueryChange(query, it) },
                modifier = Modifier.weight(1f),
                label = { Text("Search SoundCloud") },
                singleLine = true,
            )
            TvAction("Search") {
                onSearchClick(scope, loading, status, container, query, tracks)
            }
        }
        if (isLoading(loading)) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // A null status shows no card.
        statusText(status)?.let { MessageCard(it) }

        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Passes the LazyListScope receiver so resultsList can add items.
            resultsList(tracks, container, scope, status, this)
        }
    }
}
