package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Repeat
import androidx.compose.material.icons.filled.Shuffle
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material.icons.filled.Stop
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp

import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.core.model.PlaybackState
import com.lanrovex.trackdrop.core.model.RepeatMode

fun LazyListScope.tvPlayerMessage(message: String) {
    // Each of these builders adds exactly one lazy-list item.
    item { MessageCard(message) }
}

fun LazyListScope.tvPlayerQuality(state: State<PlaybackState>) {
    item { TvPlaybackQuality(playbackState(state)) }
}

// Transport row: previous, play/pause (focus target), next and stop.
fun LazyListScope.tvPlayerControls(model: HomeViewModel, requester: FocusRequester, container: AppContainer, state: State<PlaybackState>) {
    item {
        // Each control gets weight 1f, so the row's width is shared equally after the 10.dp gaps.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            TvPlayerControl("Previous", Icons.Filled.SkipPrevious, Modifier.weight(1f)) { model.previous() }
            // The label and icon both follow isPlaying. The focus requester is attached only to
            // this button, so a focus request lands on play/pause.
            TvPlayerControl(if (playbackState(state).isPlaying) "Pause" else "Play", if (playbackState(state).isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow, Modifier.weight(1f).focusRequester(requester), true) { container.togglePlayback() }
            TvPlayerControl("Next", Icons.Filled.SkipNext, Modifier.weight(1f)) { model.next() }
            TvPlayerControl("Stop", Icons.Filled.Stop, Modifier.weight(1f)) { container.stopPlayback() }
        }
    }
}

// Option row: shuffle and repeat toggles, plus clearing the queue.
fun LazyListScope.tvPlayerOptions(container: AppContainer, state: State<PlaybackState>) {
    item {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // The label and the selected highlight both come from the same shuffle flag, so they
            // always agree.
            TvPlayerControl(if (playbackState(state).shuffle) "Shuffle on" else "Shuffle off", Icons.Filled.Shuffle, Modifier.weight(1f), selected = playbackState(state).shuffle) { container.playbackEngine.toggleShuffle() }
            // The label shows the RepeatMode value's own string form, and the button counts as
            // selected for any mode other than OFF.
            TvPlayerControl("Repeat: ${playbackState(state).repeat}", Icons.Filled.Repeat, Modifier.weight(1f), selected = playbackState(state).repeat != RepeatMode.OFF) { container.playbackEngine.cycleRepeat() }
            TvPlayerControl("Clear queue", Icons.Filled.QueueMusic, Modifier.weight(1f)) { container.playbackEngine.clearQueue() }
        }
    }
}
