/*
 * Renders a TV player screen with artwork and a Visualizer button on the left, and a scrolling
 * column on the right holding now-playing text, transport, seek, volume, theme and app-icon
 * controls, then the queue. Playback data comes from the view model's playback flow, collected so
 * the screen recomposes on each new state. Each button calls a view model method. Theme and icon
 * labels are read from the container at composition time.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanrovex.trackdrop.AppContainer

@Composable
private fun TvPlayer(container: AppContainer, model: HomeViewModel, onVisualize: () -> Unit) {
    // Collection is tied to the lifecycle, so updates pause while the screen is not at least
    // started.
    val state by model.playback.collectAsStateWithLifecycle()
    // Remembered so the same requester survives recomposition; it is attached to the Play/Pause
    // button below, and the keyed-on-Unit effect requests focus once on first composition.
    val firstAction = remember { FocusRequester() }
    // Move focus onto the playback controls when the player opens
    LaunchedEffect(Unit) { firstAction.requestFocus() }
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(28.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.width(250.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            RemoteArtwork(state.current?.artworkUrl, Modifier.size(250.dp), 18.dp)
            TvAction("Visualizer", Modifier.width(250.dp), onClick = onVisualize)
            Text("APPLE MUSIC", color = TrackDropCyan, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
        }
        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(14.dp), contentPadding = PaddingValues(vertical = 8.dp)) {
            item {
                TvSectionHeading("Now Playing")
                Spacer(Modifier.height(10.dp))
                // Both title and artist fall back to prompt text when no current track is set.
                Text(state.current?.title ?: "Choose something you love", fontSize = 29.sp, fontWeight = FontWeight.Bold)
                Text(state.current?.artist ?: "Select music from Home, Search or your library.", color = tvMuted, fontSize = 16.sp)
            }
            // The message row exists only while the state carries a non-null message.
            state.message?.let { message -> item { Text(message, color = Color(0xFFFFED87), fontSize = 14.sp) } }
            item {
                Text(
                    "Queue${if (state.queue.isEmpty()) "" else " (${state.queue.size})"}",
                    fontWeight = FontWeight.Bold,
                    fontSize = 18.sp
                )
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    TvAction("Previous", onClick = model::previous)
                    TvAction(if (state.isPlaying) "Pause" else "Play", Modifier.focusRequester(firstAction), onClick = model::toggle)
                    TvAction("Next", onClick = model::next)
                    // The label only separates OFF from any other mode, while the tap advances by
                    // ordinal modulo 3, e.g. ordinal 2 wraps to entries[0].
                    TvAction(if (state.repeatMode != com.lanrovex.trackdrop.core.model.RepeatMode.OFF) "Repeat On" else "Repeat Off") { model.setRepeat(com.lanrovex.trackdrop.core.model.RepeatMode.entries[(state.repeatMode.ordinal + 1) % 3]) }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Offsets are in milliseconds, so this and the matching button move playback
                    // by ten seconds.
                    TvAction("Seek -10s") { model.seekBy(-10_000L) }
                    // Both volume buttons are disabled when the model reports no volume support,
                    // and each tap changes volume by 0.10.
                    TvAction(if (model.volumeSupported) "Volume -" else "Volume -", enabled = model.volumeSupported) { model.adjustVolume(-0.10f) }
                    TvAction(if (model.volumeSupported) "Volume +" else "Volume +", enabled = model.volumeSupported) { model.adjustVolume(0.10f) }
                    TvAction("Seek +10s") { model.seekBy(10_000L) }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Tapping picks the next theme option, wrapping to the first; with three
                    // options and the current one at index 2 it saves index 0, and a current
                    // option missing from the list gives index -1 + 1 = 0.
                    TvAction("Theme: ${container.settings.currentThemeOption().label}") { model.saveTheme(container.settings.themeOptions[( container.settings.themeOptions.indexOf(container.settings.currentThemeOption()) + 1) % container.settings.themeOptions.size]) }
                    // Tapping switches the destination to the other value of HOME and SETTINGS.
                    TvAction(if (container.selectedAppDestination == com.lanrovex.trackdrop.core.model.AppIconDestination.HOME) "Icon: Home" else "Icon: Settings") { model.setAppIcon(if (container.selectedAppDestination == com.lanrovex.trackdrop.core.model.AppIconDestination.HOME) com.lanrovex.trackdrop.core.model.AppIconDestination.SETTINGS else com.lanrovex.trackdrop.core.model.AppIconDestination.HOME) }
                }
            }
            item { Text("REMOTE CONTROLS", fontWeight = FontWeight.SemiBold, fontSize = 12.sp, color = tvMuted) }
            // An empty queue shows a placeholder line instead of song rows.
            if (state.queue.isEmpty()) item { Text("Your play queue is empty.", color = tvMuted) }
            items(state.queue) { song ->
                Text(song.title, fontSize = 16.sp)
            }
        }
    }
}
