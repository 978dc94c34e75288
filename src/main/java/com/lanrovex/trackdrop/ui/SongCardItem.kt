/*
 * Draws the song at a list index as an album card, with callbacks that play it or add it to up
 * next through the view model.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.lanrovex.trackdrop.core.model.AppleMusicSong

private class SongCardItem(
    private val items: List<AppleMusicSong>,
    private val viewModel: HomeViewModel,
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside items throws, so the index must come from this same list.
        val song = items[index]
        AlbumCard(
            song,
            { viewModel.play(song) },
            { viewModel.addUpNext(song) },
        )
    }
}
