/*
 * Renders a TV screen for an Apple Music library section, showing either the section's collections
 * or a song list. The caller owns all data, loading and paging state and receives every user
 * action through the callbacks. Only two pieces of local state exist here, and both control
 * dialogs. A header row, an optional progress bar and a lazy list are stacked in a column. The
 * song dialog and the collection-details dialog are composed after that column whenever their
 * state is set.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanrovex.trackdrop.core.model.AppleMusicCollection
import com.lanrovex.trackdrop.core.model.AppleMusicCollectionKind
import com.lanrovex.trackdrop.core.model.AppleMusicSong

/**
 * The section value "Songs" switches to song mode. In playCollection, the Boolean is false for
 * Play and true for Shuffle.
 */
@Composable
fun TvAppleLibraryContent(
    section: String,
    selected: AppleMusicCollection?,
    songs: List<AppleMusicSong>,
    collections: List<AppleMusicCollection>,
    loading: Boolean,
    message: String?,
    hasMore: Boolean,
    back: () -> Unit,
    open: (AppleMusicCollection) -> Unit,
    more: () -> Unit,
    play: (AppleMusicSong) -> Unit,
    queue: (AppleMusicSong) -> Unit,
    playCollection: (AppleMusicCollection, Boolean) -> Unit,
) {
    // Holds the song whose action dialog is open, with null meaning closed. A row's onOpen sets
    // it, and the dialog's buttons, its close handler and the effect below clear it.
    var actionSong by remember { mutableStateOf<AppleMusicSong?>(null) }
    // The details dialog also needs a non-null selected, so a flag left true after leaving a
    // collection shows nothing.
    var showCollectionInfo by remember { mutableStateOf(false) }
    // For example, section "Albums" with an album opened shows songs, while "Albums" with nothing
    // opened shows collections.
    val songView = section == "Songs" || selected != null
    // Close any open dialog when the section or the opened collection changes.
    LaunchedEffect(section, selected?.id) {
        // The effect is keyed on the id rather than the whole object, so a new selected instance
        // with the same id keeps dialogs open.
        actionSong = null
        showCollectionInfo = false
    }
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (selected != null) {
                // The back button appears only inside a collection, and its label names the
                // section it returns to.
                TvAction("‹ $section", onClick = back)
            }
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp),
            ) {
                // Inside a collection a blank title falls back to a placeholder. Otherwise the
                // header reads, for example, "Apple Music · Playlists".
                Text(
                    text = selected?.title?.ifBlank { "Title unavailable" }
                        ?: "Apple Music · $section",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The count follows songView, so inside an album it counts songs. For example, 50
                // songs with hasMore gives "50 loaded · more available · Apple Music library".
                Text(
                    text = "${if (songView) songs.size else collections.size} loaded" +
                        (if (hasMore) " · more available" else "") + " · Apple Music library",
                    color = TvMuted,
                    fontSize = 12.sp,
                )
            }
            if (selected != null) {
                // Every kind other than ALBUM is labelled "playlist".
                val noun = if (selected.kind == AppleMusicCollectionKind.ALBUM) {
                    "album"
                } else {
                    "playlist"
                }
                TvAction(
                    label = "Play $noun",
                    onClick = { playCollection(selected, false) },
                )
                TvAction(
                    label = "Shuffle $noun",
                    onClick = { playCollection(selected, true) },
                )
                TvAction(
                    label = "Details",
                    onClick = { showCollectionInfo = true },
                )
            }
        }
        if (loading) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = TrackDropCyan,
            )
        }
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(bottom = 6.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A message also suppresses the empty-list notice further down.
            if (message != null) item { MessageCard(message = message) }
            if (songView) {
                item {
                    // Keying on section and collection id drops any state remembered inside the
                    // grouped list whenever either changes.
                    key(section, selected?.id) {
                        // The whole grouped song list sits in a single lazy item, not one item per
                        // song.
                        TvSavedGroups(songs) { song ->
                            TvSavedSongRow(
                                song = song,
                                onPlay = { play(song) },
                                onQueue = { queue(song) },
                                onOpen = { actionSong = song },
                            )
                        }
                    }
                }
            } else {
                item {
                    key(section) {
                        // The kind label comes from the enum name, so ALBUM becomes "Album".
                        TvSavedGroups(collections) { collection ->
                            val kind = collection.kind.name.lowercase()
                                .replaceFirstChar { it.uppercase() }
                            TvSavedMediaRow(
                                artwork = collection.artworkUrl,
                                title = collection.title,
                                subtitle = listOfNotNull(
                                    collection.subtitle.takeIf(String::isNotBlank),
                                    kind,
                                    "Apple Music",
                                ).joinToString(" · "),
                                onOpen = { open(collection) },
                            ) { }
                        }
                    }
                }
            }
            // The empty notice appears only when nothing is loading, no message is set and the
            // list currently in view is empty.
            if (!loading && message == null && if (songView) songs.isEmpty() else collections.isEmpty()) {
                item {
                    Text(
                        text = if (selected != null) {
                            "No song tracks were returned for this ${selected.kind.name.lowercase()}."
                        } else {
                            "No items were returned for Apple Music $section."
                        },
                        color = TvMuted,
                        fontSize = 14.sp,
                    )
                }
            }
            if (hasMore) {
                item {
                    // While loading, the label changes and clicks are ignored, so more() is not
                    // requested again until loading ends.
                    TvAction(
                        label = if (loading) "Loading…" else "Load more library items",
                        onClick = { if (!loading) more() },
                    )
                }
            }
        }
    }
    // Both actions call their callback and then clear actionSong, which closes the dialog.
    actionSong?.let { song ->
        TvLibraryDialog(
            title = song.title,
            close = { actionSong = null },
        ) {
            item {
                TvSavedSongInfo(
                    song = song,
                    sourceName = "Apple Music library",
                )
            }
            item {
                // Play now hands the song to play() and Play next hands it to queue(), the same
                // callbacks the row uses.
                TvAction(
                    label = "Play now",
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        play(song)
                        actionSong = null
                    },
                )
            }
            item {
                TvAction(
                    label = "Play next",
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        queue(song)
                        actionSong = null
                    },
                )
            }
        }
    }
    // The selected check also lets the compiler treat selected as non-null inside the dialog.
    if (showCollectionInfo && selected != null) {
        TvLibraryDialog(
            title = selected.title,
            close = { showCollectionInfo = false },
        ) {
            item {
                Text(
                    text = selected.subtitle.ifBlank { "Creator / artist metadata unavailable" },
                    color = TvMuted,
                )
            }
            item {
                // The kind is capitalised the same way as in the collection rows.
                Text(
                    text = "${selected.kind.name.lowercase().replaceFirstChar { it.uppercase() }} · Apple Music library",
                    color = TrackDropCyan,
                    fontSize = 13.sp,
                )
            }
            item {
                // This line only reports whether an artwork URL is present and non-blank; no image
                // is loaded here.
                Text(
                    text = if (!selected.artworkUrl.isNullOrBlank()) {
                        "Artwork supplied by Apple Music."
                    } else {
                        "Artwork unavailable for this item."
                    },
                    color = TvMuted,
                    fontSize = 13.sp,
                )
            }
        }
    }
}
