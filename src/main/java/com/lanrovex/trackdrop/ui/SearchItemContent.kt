/*
 * Draws one search result row in a lazy list. It reads the item at the given index as a song and
 * passes SongRow callbacks for play and queue on the search view model, and for favorite and
 * playlist on the favorites view model.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lanrovex.trackdrop.core.model.AppleMusicSong

internal class SearchItemContent(
    private val items: List<Any?>,
    private val vm: SearchViewModel,
    private val favorites: FavoritesViewModel,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Every item must be an AppleMusicSong, or this cast throws ClassCastException.
        val song = items[index] as AppleMusicSong
        SongRow(
            song,
            { vm.play(song) },
            { vm.queue(song) },
            { favorites.toggleFavorite(song) },
            { favorites.requestPlaylist(song) },
        )
    }
}
