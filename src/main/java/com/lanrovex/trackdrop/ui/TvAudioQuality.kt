/*
 * Shows a TV panel that displays the Apple Music quality and Dolby Atmos preferences and lets the
 * user change them. The playback state is collected from the container and drives every line and
 * highlight. A button press only calls the playback engine, and the new selection appears after
 * the engine publishes updated state; no local UI state is kept. Both button rows are drawn only
 * while that state reports it is configured.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.core.model.MusicAtmosPreference
import com.lanrovex.trackdrop.core.model.MusicAudioQuality

@Composable
fun TvAudioQuality(container: AppContainer) {
    // Collection pauses when the lifecycle falls below STARTED, so a hidden screen stops observing
    // the engine but picks up the latest value when shown again.
    val playback by container.playbackState.collectAsStateWithLifecycle()
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Apple Music audio quality", color = TrackDropYellow, fontSize = 24.sp)
        // A null requested quality is shown as the fallback text, not as an empty value.
        Text("Quality preference: ${playback.requestedAudioQuality ?: "Apple Music default"}")
        Text("Player-reported format: ${playback.deliveredAudioQuality ?: "Not reported yet"}", color = TrackDropCyan)
        playback.requestedPlaybackFormat?.let {
            Text("Request: $it", color = TvMuted, fontSize = 13.sp)
        }
        Text(
            "Start another track after changing quality. The current buffered stream keeps its format. The player reports what Apple actually delivers; lossless availability varies by track and access.",
            fontSize = 13.sp,
        )
        if (playback.configured) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The highlight compares the state's requested value with each entry's label
                // string, so a button is marked only when the state holds exactly that label text.
                MusicAudioQuality.entries.forEach { quality ->
                    TvAction(
                        quality.label,
                        selected = playback.requestedAudioQuality == quality.label,
                    ) { container.playbackEngine.setAudioQuality(quality) }
                }
            }
        } else {
            // This replaces the whole row, so no quality can be changed until the state becomes
            // configured.
            Text("Connect Apple Music to choose playback quality.")
        }

        Text("Dolby Atmos", color = TrackDropYellow, fontSize = 21.sp)
        Text("Preference: ${playback.requestedAtmos ?: "Available after Apple Music connects"}")
        Text(
            "Automatic requests Atmos when Apple and your device allow it; stereo may be delivered. Availability depends on the track and Apple Music access. Player-reported format is separate from your HDMI equipment’s output.",
            fontSize = 13.sp,
        )
        Text(
            "The four quality choices are sent to both Wi-Fi and cellular playback. Atmos remains a separate preference.",
            color = TvMuted,
            fontSize = 13.sp,
        )
        if (playback.configured) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Selection works as in the quality row: the requested Atmos value is compared
                // with each preference's label.
                MusicAtmosPreference.entries.forEach { preference ->
                    TvAction(preference.label, selected = playback.requestedAtmos == preference.label) {
                        container.playbackEngine.setAtmosPreference(preference)
                    }
                }
            }
        }
    }
}
