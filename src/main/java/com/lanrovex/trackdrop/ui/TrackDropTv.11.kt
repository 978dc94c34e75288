package com.lanrovex.trackdrop.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanrovex.trackdrop.core.model.AppleMusicSong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Members declared elsewhere in this file:
// @Composable private fun homePreferences(): SharedPreferences
// fun sectionKey(i: Int, name: String): Any
fun currentPageIndex(
    state: LazyListState,
    list: List<List<AppleMusicSong>>,
): Int {
    val anchor = state.firstVisibleItemIndex
    // Clamps the first visible item to the last page index. For an empty list the upper bound is
    // raised to 0, so the result is never negative.
    return anchor.coerceAtMost((list.size - 1).coerceAtLeast(0))
}

/** Content of the song pages box: a horizontal rail of pages, each a column of songs. */
@Composable
fun BoxWithConstraintsScope.songPagesConstraints(
    state: LazyListState,
    list: List<List<AppleMusicSong>>,
    onPlay: (AppleMusicSong) -> Unit,
    onQueue: (AppleMusicSong) -> Unit,
) {
    // Two pages fit side by side in the box.
    val pageWidth = (maxWidth - tvRailGroupGap - 4.dp) / 2f
    // Fixed height for three song rows plus the two gaps between them. Pages with fewer songs keep
    // the same height.
    val columnHeight = tvRailRowHeight * 3f + tvRailItemGap * 2f
    LazyRow(
        state = state,
        contentPadding = PaddingValues(2.dp),
        horizontalArrangement = Arrangement.spacedBy(tvRailGroupGap),
    ) {
        items(list.size) { pageIndex ->
            val pageSongs = list[pageIndex]
            Column(
                modifier = Modifier
                    .width(pageWidth)
                    .height(columnHeight),
                verticalArrangement = Arrangement.spacedBy(tvRailItemGap),
            ) {
                pageSongs.forEach { track ->
                    TvSong(
                        song = track,
                        play = { onPlay(track) },
                        queue = { onQueue(track) },
                    )
                }
            }
        }
    }
}

// Scrolls the rail to the given page.
fun scrollToSongPage(
    scope: CoroutineScope,
    state: LazyListState,
    page: Int,
) {
    scope.launch {
        state.animateScrollToItem(page)
    }
}

@Composable
private fun TvSong(
    song: AppleMusicSong,
    play: () -> Unit,
    queue: () -> Unit,
) {
    TvTrackRow(song, play, queue)
}

private val homeSections = listOf(
    "Radio recommendations",
    "Recommended for you",
    "Song recommendations",
    "Podcasts",
    "SoundCloud mixes",
    "Around TrackDrop",
)

@Composable
private fun TvCustomize() {
    val prefs = homePreferences()
    val order = remember {
        // Stored names not in homeSections are dropped. Sections absent from the stored string do
        // not appear.
        mutableStateOf(
            prefs.getString("order.v2", homeSections.joinToString(","))!!.split(",").filter { homeSections.contains(it) },
        )
    }
    // Computed once from the initial order. The button handlers keep it in step with the saved
    // "visible." flags afterwards.
    val hidden = remember {
        mutableStateOf(
            order.value.filter { name ->
                val key = "visible.$name"
                // Only the first three sections count as visible when no preference has been
                // saved; the rest start hidden.
                val default = homeSections.take(3).contains(name)
                !prefs.getBoolean(key, default)
            }.toSet(),
        )
    }

    LazyColumn(
        contentPadding = PaddingValues(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text("Choose the main screens users can see in your wireless app.")
        }
        item {
            Text("Move sections up or down, or hide them.")
        }
        val displayOrder = order.value
        // Keys combine position and name, so a moved row gets a new key.
        itemsIndexed(displayOrder, key = { i, name -> sectionKey(i, name) }) { index, _ ->
            customizeSectionItem(
                displayOrder = displayOrder,
                prefs = prefs,
                hidden = hidden,
                order = order,
                index = index,
            )
        }
    }
}

@Composable
private fun customizeSectionItem(
    displayOrder: List<String>,
    prefs: SharedPreferences,
    hidden: MutableState<Set<String>>,
    order: MutableState<List<String>>,
    index: Int,
) {
    val section: String = displayOrder[index]
    val visible: Boolean = !hidden.value.contains(section)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(section, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Button(
            onClick = {
                prefs.edit().putBoolean("visible.$section", !visible).apply()
                hidden.value = hidden.value.toMutableSet().also {
                    // visible is the state before the click, so a visible section is added to the
                    // hidden set. This matches the !visible value written to prefs.
                    if (visible) {
                        it += section
                    } else {
                        it -= section
                    }
                }
            },
        ) { Text(if (visible) "Hide" else "Show") }
        Button(
            enabled = index > 0,
            onClick = {
                val moved = displayOrder.toMutableList().also { list ->
                    list[index] = list[index - 1]
                    // Swaps with the previous entry. The Up button is disabled at index 0, so
                    // index - 1 always exists.
                    list[index - 1] = section
                }
                order.value = moved
                prefs.edit().putString("order.v2", moved.joinToString(",")).apply()
            },
        ) { Text("Up") }
        Button(
            enabled = index < displayOrder.lastIndex,
            onClick = {
                val moved = displayOrder.toMutableList().also { list -> list.add(index + 1, list.removeAt(index)) }
                order.value = moved
                prefs.edit().putString("order.v2", moved.joinToString(",")).apply()
            },
        ) { Text("Down") }
    }
}
