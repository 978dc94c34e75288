package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanrovex.trackdrop.core.model.PlaybackState
import com.lanrovex.trackdrop.playback.StreamState
import com.lanrovex.trackdrop.updates.AppUpdateState

fun LazyListScope.tvPlayerUpNextHeader(state: State<PlaybackState>) {
    // Reading state.value inside the item recomposes the heading when the queue changes. An empty
    // queue shows "0 songs", and one song still reads "1 songs".
    item {
        TvSectionHeading(
            "Up Next",
            "${state.value.queue.size} songs in your queue"
        )
    }
}

@Composable
private fun TvMore(onNavigate: (String) -> Unit) {
    // List order sets the grid position, left to right and then down. The titles "Podcasts",
    // "SoundCloud" and "Apple Books" also match the cases in TvUnavailable.
    val items = listOf(
        "Profile" to "Your TrackDrop account",
        "Ask TrackDrop" to "Find music with the text assistant",
        "Customize Home" to "Your sections, your order",
        "Podcasts" to "Discover shows & episodes",
        "SoundCloud" to "Explore public DJ mixes",
        "Music Social" to "Around TrackDrop · read-only feed",
        "Settings" to "Connections & playback status",
        "App updates" to "Check, download & install updates",
        "Apple Books" to "Unavailable on Android TV",
        "Playlist Converter" to "Not available yet",
        "Music Generator" to "Not available yet",
        "Wrapped" to "Not available yet",
        "Time Machine" to "Not available yet"
    )

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black, RoundedCornerShape(16.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item {
            Text(
                "More",
                color = TrackDropYellow,
                fontSize = 32.sp,
                fontWeight = FontWeight.ExtraBold
            )
        }
        // Three entries per row
        val rows = items.chunked(3)
        // The 13 entries chunk into four rows of three plus one row of one; with weight(1f) that
        // last entry spans the full row width.
        items(rows.size) { index ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Only the title is destructured, so subtitles are never shown and the title
                // string itself is what onNavigate receives.
                rows[index].forEach { (title) ->
                    TvAction(title, Modifier.weight(1f)) { onNavigate(title) }
                }
            }
        }
    }
}

@Composable
private fun TvUnavailable(name: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            name,
            color = TrackDropYellow,
            fontSize = 30.sp
        )

        // Names must match these strings exactly; any other name, including "Music Generator",
        // gets the generic message.
        MessageCard(
            when (name) {
                "Podcasts" -> "Direct RSS podcast playback has not yet been ported to this TV build."
                "SoundCloud" -> "SoundCloud is not connected on this TV. Its authorization and playback must stay separate from Apple Music."
                "Apple Books" -> "Apple Books account access and purchased-audiobook playback are unavailable in this Android TV build. Open your books on a supported device."
                else -> "This feature is not available on Android TV yet."
            }
        )
    }
}

/**
 * Writing value recomposes every composable that read this state.
 */
private fun setShellText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun homeUiStateOf(state: State<HomeUiState>) = state.value

private fun playbackStateOf(state: State<PlaybackState>) = state.value

private fun streamStateOf(state: State<StreamState>) = state.value

private fun secondStreamStateOf(state: State<StreamState>) = state.value

private fun appUpdateStateOf(state: State<AppUpdateState>) = state.value

private fun homeUiStateOfHome(state: State<HomeUiState>) = state.value

private fun pageIndexOf(state: State<Int>) = state.value

/**
 * Replaces the whole list, so callers pass a new list rather than mutating the current one.
 */
private fun setCustomizeOrder(state: MutableState<List<String>>, list: List<String>) {
    state.value = list
}

private fun setCustomizeSet(state: MutableState<Set<String>>, set: Set<String>) {
    state.value = set
}

private fun playerPlaybackStateOf(state: State<PlaybackState>) = state.value

// List item key: the section name itself, the index is ignored
private fun customizeKey(index: Int, name: String): Any = name
