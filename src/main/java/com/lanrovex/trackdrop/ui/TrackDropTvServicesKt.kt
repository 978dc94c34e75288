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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.core.model.AppleMusicCollection

import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

private const val BACKEND = "https://stats-worker.example/api/v1"

/**
 * Form encoding turns a space into "+" rather than "%20".
 */
private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

// Entries that are not JSON objects are skipped.
private fun JSONArray.objects(): List<JSONObject> = buildList {
    for (index in 0 until length()) optJSONObject(index)?.let(::add)
}

@Composable
fun TvRadio(container: AppContainer) {
    val scope = rememberCoroutineScope()
    // Only the query is saveable. Stations, message and loading reset when the screen is
    // recreated, and the launched search then refills them from the restored query.
    val query = rememberSaveable { newQueryState() }
    val stations = remember { mutableStateOf<List<AppleMusicCollection>>(emptyList()) }
    val message = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    // Keyed on Unit, so the first search runs once when this screen enters composition, using the
    // current query. Recompositions do not repeat it.
    LaunchedEffect(Unit) { search(scope, loading, message, container, query, stations) }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Radio", color = TrackDropYellow, fontSize = 30.sp)
        Text("Apple Music stations • subscription and MusicKit authorization required for playback")
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The weight lets the field take whatever width the button leaves.
            OutlinedTextField(queryValue(query), { onQueryChanged(query, it) }, label = { Text("Seed artist") }, singleLine = true, modifier = Modifier.weight(1f))
            TvAction("Find stations") { onSearchClicked(scope, loading, message, container, query, stations) }
        }
        if (isLoading(loading)) LinearProgressIndicator(Modifier.fillMaxWidth())
        messageValue(message)?.let { MessageCard(it) }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            stationsContent(stations, container, message, this)
        }
    }
}
