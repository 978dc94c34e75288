/*
 * Shows a TV song list as a horizontal row where each item is one page of song cards, with a page
 * indicator that both follows and drives the scroll. One LazyListState links them: the row's first
 * visible item becomes the current page index, and choosing a page in the pager animates the same
 * state to that page. The play and queue callbacks go unchanged to every card.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Radio
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanrovex.trackdrop.core.model.AppleMusicSong
import kotlinx.coroutines.launch

// Songs are grouped in pages of three, scrolled horizontally, with a pager below.
@Composable
private fun TvSongPages(
    songs: List<AppleMusicSong>,
    play: (AppleMusicSong) -> Unit,
    queue: (AppleMusicSong) -> Unit,
) {
    val songPages = songs.chunked(3)
    val listState = rememberLazyListState()
    val coroutineScope = rememberCoroutineScope()
    // Keyed on the page count so the clamp range is rebuilt when the list changes size.
    // derivedStateOf means readers recompose only when the index changes, not on every scroll
    // frame. For example, 7 songs give pages of 3, 3 and 1, so the index is clamped to 0..2. With
    // no songs, maxOf turns lastIndex -1 into 0, and coerceIn(0, 0) cannot get an empty range.
    val currentPageState = remember(listState, songPages.size) {
        derivedStateOf { listState.firstVisibleItemIndex.coerceIn(0, maxOf(songPages.lastIndex, 0)) }
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        if (songPages.isEmpty()) {
            Text(
                text = "No songs available. Refresh the catalog to try again.",
                color = TvMuted,
                fontSize = 14.sp,
            )
        }
        BoxWithConstraints(
            modifier = Modifier.fillMaxWidth(),
        ) {
            LazyRow(
                state = listState,
                contentPadding = PaddingValues(end = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // Each page is the row width minus 24dp. With 18dp spacing, the next page starts
                // 6dp before the right edge.
                items(songPages) { page ->
                    Row(
                        modifier = Modifier.width(maxWidth - 24.dp),
                        horizontalArrangement = Arrangement.spacedBy(18.dp),
                    ) {
                        // key(song.id) keeps each card's composition tied to its song when a
                        // page's contents shift.
                        page.forEach { song ->
                            key(song.id) {
                                // With weight 1f the cards share the page width equally, so a last
                                // page with a single song gets one card that fills the whole page.
                                TvSongCardCompact(
                                    song = song,
                                    modifier = Modifier.weight(1f),
                                    onPlay = play,
                                    onQueue = queue,
                                )
                            }
                        }
                    }
                }
            }
        }
        if (songPages.isNotEmpty()) {
            val currentPage = currentPageState.value
            // Each page is one lazy item, so the page number the pager sends is also the item
            // index to scroll to.
            TvGroupPager(currentPage, songPages.size) { page ->
                coroutineScope.launch {
                    listState.animateScrollToItem(page)
                }
            }
        }
    }
}
