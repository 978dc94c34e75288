/*
 * Renders one song row of a lazy list from its index. It looks up the song, binds each per-song
 * callback to that song, and passes the bound lambdas to SongRow. Each lambda is remembered with
 * its callback and the song as keys, so recompositions reuse the same instance until either of
 * them changes.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lanrovex.trackdrop.core.model.AppleMusicSong

internal class DetailSheetSongItem(
    private val items: List<AppleMusicSong>,
    private val onPlay: (AppleMusicSong) -> Unit,
    private val onQueue: (AppleMusicSong) -> Unit,
    private val onFavorite: (AppleMusicSong) -> Unit,
    private val onPlaylist: (AppleMusicSong) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or get throws IndexOutOfBoundsException.
        val song = items[index]
        // callbacks cached per row
        val play = remember(onPlay, song) { { onPlay(song) } }
        val queue = remember(onQueue, song) { { onQueue(song) } }
        val favorite = remember(onFavorite, song) { { onFavorite(song) } }
        val addToPlaylist = remember(onPlaylist, song) { { onPlaylist(song) } }
        SongRow(
            song = song,
            onClick = play,
            onQueue = queue,
            onFavorite = favorite,
            onAddToPlaylist = addToPlaylist
        )
    }
}
