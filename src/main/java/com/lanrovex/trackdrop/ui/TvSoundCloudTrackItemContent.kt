/*
 * Renders one TV action per SoundCloud track; pressing it fetches the track's stream in the given
 * scope and passes the result to the player, reporting progress and errors through status.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.soundcloud.SoundCloudTrack
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TvSoundCloudTrackItemContent(private val items: List<SoundCloudTrack>, private val container: AppContainer, private val scope: CoroutineScope, private val status: MutableState<String?>) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
                val t = items[index]
                // Unplayable tracks get an Unavailable suffix but can still be pressed.
                TvAction(
                    "${t.title} · ${t.artist}${if (!t.playable) " · Unavailable" else ""}",
                    Modifier.fillMaxWidth(),
                ) {
                    // While the agent is active, a press does nothing, not even a status update.
                    if (!container.agentActive) {
                        scope.launch {
                            status.value = "Opening SoundCloud…"
                            // Any exception from stream becomes the status text; an error with a
                            // null message clears it.
                            runCatching { container.soundCloudRepository.stream(t) }
                                .onSuccess { notice ->
                                    container.soundCloudPlayer.play(t, notice)
                                    // Cleared only after play returns.
                                    status.value = null
                                }
                                .onFailure { error -> status.value = error.message }
                        }
                    }
                }
            
    }
}
