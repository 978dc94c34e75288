package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.playback.ForegroundStreamPlayer
import com.lanrovex.trackdrop.playback.StreamState

// Transport bar of the TV shell: current item, status line and playback actions.
// In podcast mode the stream player is used, otherwise the music playback state.
@Composable
private fun TvTransportBar(
    podcast: Boolean,
    homeState: HomeUiState,
    playbackState: PlaybackState,
    streamState: StreamState,
    player: ForegroundStreamPlayer,
    viewModel: HomeViewModel,
    container: AppContainer,
    nowPlayingOpen: MutableState<Boolean>,
) {
    Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            if (!podcast) RemoteArtwork(playbackState.current?.artworkUrl, Modifier.size(46.dp), shape = 7.dp)
            // Weight 1 gives the text the leftover width after the actions, so long titles are cut
            // with an ellipsis.
            Column(Modifier.weight(1f)) {
                Text(
                    if (podcast) streamState.current?.title ?: "Choose a podcast" else playbackState.current?.title ?: "Choose your music",
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Status fallback order: an error or message wins, then the item's subtitle or
                // artist, then a fixed label. Music mode also shows the availability message
                // before the connecting text. Only an error or message turns the line yellow.
                Text(
                    if (podcast) streamState.error ?: streamState.current?.subtitle ?: "Podcasts" else playbackState.message ?: playbackState.current?.artist ?: homeState.availability?.message ?: "Connecting to Apple Music…",
                    color = if ((if (podcast) streamState.error else playbackState.message) != null) TrackDropYellow else tvMuted,
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // In podcast mode this seeks 15,000 ms (15 s) back instead of moving to the previous
            // track.
            TvAction(if (podcast) "−15s" else "Previous", onClick = { if (podcast) player.skip(-15_000) else viewModel.previous() })
            // The label follows the current mode's own playing flag, but the tap always goes
            // through the container, whichever player is active.
            TvAction(if (if (podcast) streamState.playing else playbackState.isPlaying) "Pause" else "Play", onClick = { container.togglePlayback() })
            TvAction("Stop", onClick = { container.stopPlayback() })
            // In podcast mode this seeks 30,000 ms (30 s) forward instead of moving to the next
            // track.
            TvAction(if (podcast) "+30s" else "Next", onClick = { if (podcast) player.skip(30_000) else viewModel.next() })
            // This flips state owned by the caller, so the Now Playing view opens or closes
            // outside this bar.
            TvAction("Now Playing", selected = nowPlayingOpen.value, onClick = { nowPlayingOpen.value = !nowPlayingOpen.value })
        }
        if (!podcast) TvPlaybackQuality(playbackState, true)
    }
}
