/*
 * Renders each resolved song as a full-width button. Clicking it appends that one song to the
 * playback queue and reports the addition through the shared reply state.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.core.model.AppleMusicSong

/**
 * items[index] is read directly, so the lazy list's item count must not exceed items.size.
 */
@Composable
internal fun TvAgentSongItemContent(
    items: List<AppleMusicSong>,
    reply: MutableState<String>,
    container: AppContainer,
): @Composable (LazyItemScope.(Int) -> Unit) = { index ->
    val song = items[index]
    TvAction(
        "Play after closing · ${song.title} · ${song.artist}",
        Modifier.fillMaxWidth(),
        onClick = {
            container.playbackController.appendToQueue(listOf(song))
            reply.value = "Added ${song.title} to queue"
        },
    )
}
