/*
 * Selection handler that asks the container to play a song after the agent session and sets the
 * reply from the Boolean result: a confirmation when accepted, otherwise a prompt to connect Apple
 * Music.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.runtime.MutableState
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.core.model.AppleMusicSong

internal class TvAgentSelectSong(
    private val container: AppContainer,
    private val song: AppleMusicSong,
    private val reply: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        reply.value = if (container.playAfterAgent(song)) {
                "${song.title} is selected. Close Ask TrackDrop to start it. Music remains paused until then."
            } else {
                "Connect Apple Music before starting subscription tracks."
            }
    }
}
