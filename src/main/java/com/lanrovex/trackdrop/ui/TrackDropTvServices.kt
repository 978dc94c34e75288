package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Surface
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.core.model.AppleMusicCollection
import kotlinx.coroutines.launch

@Composable
private fun TvRadio(
    container: AppContainer,
    modifier: Modifier = Modifier,
) {
    val scope = rememberCoroutineScope()
    // The field starts filled in, but nothing is fetched until Search is pressed.
    var query by remember { mutableStateOf("Apple Music") }
    var stations by remember { mutableStateOf<List<AppleMusicCollection>>(emptyList()) }
    var message by remember { mutableStateOf<String?>(null) }
    var loading by remember { mutableStateOf(false) }

    // Looks up stations for the current query and reports an empty result or the failure message.
    fun search() {
        scope.launch {
            // Setting the flag first disables the Search button, so a second search cannot start
            // while this one is running.
            loading = true
            // Clears any earlier error or empty-result text so it does not stay next to the new
            // results.
            message = null
            // On failure the previous stations stay listed, and an exception with a null message
            // leaves no text shown.
            runCatching { container.appleMusicRepository.stations(query) }
                .onSuccess {
                    stations = it
                    if (it.isEmpty()) message = "No Apple Music stations found."
                }
                .onFailure { message = it.message }
            // Both outcomes are caught above, so the button is always re-enabled after a search.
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
            // Station ids must be unique in one result list, because Compose rejects duplicate
            // lazy item keys.
            items(stations, key = { it.id }) { station ->
                TvStationResultCard(
                    station = station,
                    onPlay = {
                        scope.launch {
                            // Playback is not blocked while a search runs, and its result message
                            // replaces any search message.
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
            // The weight lets the text take the width left over, keeping the Live badge at the
            // row's end and making long names end with an ellipsis.
            Column(Modifier.weight(1f)) {
                Text(station.name, color = TdText, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Shows the curator first, then the artist, then a fixed label when both are null.
                Text(station.curatorName ?: station.artistName ?: "Apple Music", color = TdMuted, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // A null isLive counts as not live.
            if (station.isLive == true) TvBadge("Live", TdPink)
        }
    }
}
