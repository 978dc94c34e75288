/*
 * Click handler that plays an Apple Music station. When container.agentActive is true, a click
 * does nothing.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.runtime.MutableState

import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.core.model.AppleMusicCollection
import com.lanrovex.trackdrop.core.model.PlaybackState

internal class TvRadioStationAction(
    private val container: AppContainer,
    private val station: AppleMusicCollection,
    private val messageState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        if (!container.agentActive) {
            container.selectAppleMusic()
            container.playbackEngine.playStation(station)
            // Reads the engine's message right after playStation and stores it in messageState.
            // The cast throws if state.value is not a PlaybackState.
            messageState.value = (container.playbackEngine.state.value as PlaybackState).message
        }
    }
}
