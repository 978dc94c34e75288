/*
 * Turns the playback state's delivered-audio-quality string into a row of pill-shaped chips for
 * the TV player. TvPlaybackQuality picks the chip labels and an accent colour for each label, and
 * QualityChip draws each chip. The compact flag passes through unchanged to shrink padding and
 * text size.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanrovex.trackdrop.core.model.PlaybackState

@Composable
fun TvPlaybackQuality(
    state: PlaybackState,
    compact: Boolean = false,
) {
    // While no item is current, nothing is drawn, not even an empty row.
    if (state.current == null) return
    // Any string not matched below becomes a single chip as it is, and a null quality shows as
    // "Format unavailable".
    val chips =
        when {
            // Buffering is checked first, so it hides whatever quality was last delivered.
            state.isBuffering -> listOf("Buffering")
            // Only these exact strings are split into separate chips; for example, "ALAC ·
            // Lossless" becomes "ALAC" and "Lossless".
            state.deliveredAudioQuality == "Dolby Atmos" -> listOf("Dolby Atmos")
            state.deliveredAudioQuality == "AAC stereo · High Quality" -> listOf("AAC", "Stereo", "High Quality")
            state.deliveredAudioQuality == "AAC stereo" -> listOf("AAC", "Stereo")
            state.deliveredAudioQuality == "ALAC · Hi-Res Lossless" -> listOf("ALAC", "Hi-Res Lossless")
            state.deliveredAudioQuality == "ALAC · Lossless" -> listOf("ALAC", "Lossless")
            else -> listOf(state.deliveredAudioQuality ?: "Format unavailable")
        }
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A label of "Dolby Atmos", or any label containing "Lossless", gets TrackDropYellow, so
        // an unmatched string like "FLAC Lossless" does too; every other label gets TrackDropCyan.
        chips.forEach { chip ->
            val accent = if (chip == "Dolby Atmos" || chip.contains("Lossless")) TrackDropYellow else TrackDropCyan
            QualityChip(
                label = chip,
                accent = accent,
                compact = compact,
            )
        }
    }
}

@Composable
private fun QualityChip(
    label: String,
    accent: Color,
    compact: Boolean,
) {
    // RoundedCornerShape(50) is a percentage, which gives fully rounded ends; the fill and border
    // reuse the accent at 10% and 34% alpha, so text in the full accent colour stands out.
    Surface(
        shape = RoundedCornerShape(50),
        color = accent.copy(alpha = 0.10f),
        border = BorderStroke(1.dp, accent.copy(alpha = 0.34f)),
    ) {
        // Compact mode cuts vertical padding from 7dp to 5dp and text from 12sp to 11sp, and the
        // label is limited to one line.
        Text(
            text = label,
            modifier =
                Modifier.padding(
                    horizontal = 11.dp,
                    vertical = if (compact) 5.dp else 7.dp,
                ),
            color = accent,
            fontSize = if (compact) 11.sp else 12.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}
