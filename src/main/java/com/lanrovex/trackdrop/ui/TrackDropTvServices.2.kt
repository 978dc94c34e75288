package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.core.model.AppleMusicSong
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun TvAgent(container: AppContainer, navigate: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    var input by rememberSaveable { mutableStateOf("") }
    var message by rememberSaveable { mutableStateOf("Ask for music or a TrackDrop destination. Music stays paused until this session closes.") }
    // These reset when the screen is recreated, unlike the saveable request and message.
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
            // Prevents a second request while one is running and ignores blank input.
            if (!thinking && input.isNotBlank()) {
                scope.launch {
                    thinking = true
                    val result = container.aiProxy.ask(input)
                    message = result.message
                    actions = result.actions
                    // The reply's message and actions show once this search returns, because state
                    // is read on the next frame.
                    songs = container.music.searchCatalog(result.songSearchTerms)
                    thinking = false
                }
            }
        }
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            item { Text(message) }
            items(actions) { action -> JsonRow(action) { opened -> handle(navigate, opened) { input = it } } }
            // LazyColumn keys must be unique, so a song id repeated in one result list throws.
            items(songs, key = { it.id }) { song ->
                with(song) {
                    TvAction("Play candidate: $title by $artistName") {
                        // Plays the song but leaves the list, so another candidate can be chosen.
                        container.music.play(song)
                        message = "Playing $title by $artistName"
                    }
                }
            }
        }
    }
}

/**
 * Unknown action names do nothing. optString gives an empty string when a key is missing, so a
 * missing or unknown screen goes to "home". Search and play actions only fill the request field;
 * they run when Ask is pressed.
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
