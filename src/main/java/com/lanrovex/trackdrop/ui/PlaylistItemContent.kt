package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lanrovex.trackdrop.core.model.TrackDropPlaylist

/**
 * Per-item content lambda for the playlist picker. Renders the
 * [TrackDropPlaylist] at the given index as a row whose action
 * passes that playlist to [select].
 */
internal class PlaylistItemContent(
    private val items: List<TrackDropPlaylist>,
    private val select: (TrackDropPlaylist) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, or this lookup throws.
        val playlist = items[index]
        // Keyed on select and playlist, so the row keeps one callback until either changes.
        val onSelect = remember(select, playlist) {
            { select(playlist) }
        }
        TvCloudPlaylistRow(
            playlist = playlist,
            actionLabel = "Add",
            onPick = onSelect,
        )
    }
}
