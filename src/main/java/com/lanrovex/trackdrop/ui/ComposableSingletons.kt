/*
 * Holds fixed composable lambdas as properties of one object, so each is created once and every
 * caller gets the same instance. The properties typed with a LazyItemScope receiver are meant as
 * whole items in a lazy list: message cards, section titles and loading bars. The plain
 * no-argument ones fill slots such as icons, placeholders and labels. None take parameters, so all
 * their text and styling is fixed. The properties share no state; providerBoundariesCard is the
 * only one that reads another property.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.ArrowForward
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.SkipPrevious
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Kotlin runs these initializers once, when the object is first accessed, so recomposition never
 * allocates new lambdas for these items or slots.
 */
internal object ComposableSingletons {
    /**
     * Takes a LazyItemScope receiver, so it can be passed directly as lazy-list item content; its
     * body does not use the receiver.
     */
    val noSearchResultsCard: @Composable LazyItemScope.() -> Unit = {
        MessageCard("No Apple Music results found for this search.")
    }
    /**
     * providerBoundariesContent is declared further down, but it is read only when this item composes, after
     * the object has set every property, so declaration order does not matter here.
     */
    val providerBoundariesCard: @Composable LazyItemScope.() -> Unit = {
        Surface(
            modifier = Modifier,
            shape = RoundedCornerShape(22.dp),
            color = Color.White.copy(alpha = 0.06f),
            content = providerBoundariesContent
        )
    }
    /**
     * Has the same body as collectionLoadingBar, but it is a separate instance. Changing one
     * leaves the other as it is.
     */
    val searchLoadingBar: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
            color = TrackDropYellow,
        )
    }
    /**
     * This title and the other section titles pass only a fixed string to SearchSectionTitle, so
     * renaming a section means editing the string here.
     */
    val artistsTitle: @Composable LazyItemScope.() -> Unit = {
        SearchSectionTitle("Artists")
    }
    val albumsTitle: @Composable LazyItemScope.() -> Unit = {
        SearchSectionTitle("Albums")
    }
    val collectionLoadingBar: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
            color = TrackDropYellow,
        )
    }
    val songsTitle: @Composable LazyItemScope.() -> Unit = {
        SearchSectionTitle("Songs")
    }
    val playlistsTitle: @Composable LazyItemScope.() -> Unit = {
        SearchSectionTitle("Apple Music Playlists")
    }
    /**
     * The wording is fixed, so any item that uses it shows this exact sentence whatever data it
     * sits beside.
     */
    val offlineCacheNotice: @Composable LazyItemScope.() -> Unit = {
        MessageCard("Previously loaded Apple Music tracks — offline cache")
    }
    /**
     * Its contentDescription lets accessibility services announce the button, which has no visible
     * text.
     */
    val searchButtonIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.ArrowForward,
            contentDescription = "Search",
        )
    }
    val searchPlaceholder: @Composable () -> Unit = {
        Text("Songs, albums, artists…")
    }
    /**
     * Its null contentDescription marks the icon as decorative, so accessibility services skip it.
     */
    val searchLeadingIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Search, null)
    }
    val providerBoundariesContent: @Composable () -> Unit = {
        Row(
            modifier = Modifier.fillMaxWidth().padding(18.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Has no contentDescription because the text beside it carries the meaning; 30.dp
            // makes it larger than the default 24.dp icon size.
            Icon(
                imageVector = Icons.Default.GraphicEq,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = TrackDropCyan
            )
            // Keeps 14.dp between the icon and the text column, so the two never touch when the
            // text wraps.
            Spacer(Modifier.width(14.dp))
            Column {
                Text(
                    text = "Provider boundaries protected",
                    fontWeight = FontWeight.Bold,
                )
                // A 60% alpha and 13.sp set this line apart from the bold heading above it as
                // secondary text.
                Text(
                    text = "SoundCloud mixes and direct-RSS podcasts are deferred and will keep separate queues.",
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 13.sp,
                )
            }
        }
    }
    val newPlaylistNameLabel: @Composable () -> Unit = {
        Text("New playlist name")
    }
    val createPlaylistIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.AddCircle,
            contentDescription = "Create playlist",
        )
    }
    /**
     * Uses the default icon size. largePreviousIcon draws the same glyph at 32.dp, so choose
     * between them by where the control sits.
     */
    val previousIcon: @Composable () -> Unit = {
        Icon(Icons.Default.SkipPrevious, contentDescription = "Previous")
    }
    val playNextIcon: @Composable () -> Unit = {
        Icon(Icons.Default.QueueMusic, contentDescription = "Play next")
    }
    val largePreviousIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.SkipPrevious,
            contentDescription = "Previous",
            modifier = Modifier.size(32.dp)
        )
    }
    /**
     * Its tint is fixed to black instead of the surrounding content color. The icon stays black
     * even if its container changes.
     */
    val playIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.PlayArrow,
            contentDescription = "Play",
            tint = Color.Black
        )
    }
    val nextIcon: @Composable () -> Unit = {
        Icon(Icons.Default.SkipNext, contentDescription = "Next")
    }
    /**
     * Mirrors largePreviousIcon at 32.dp, so a previous/next pair built from the two stays the
     * same size.
     */
    val largeNextIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.SkipNext,
            contentDescription = "Next",
            modifier = Modifier.size(32.dp)
        )
    }
    /**
     * The pink tint colors only the outlined heart; the icon never switches to a filled version
     * here.
     */
    val saveToFavoritesIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.FavoriteBorder,
            contentDescription = "Save to favorites",
            tint = TrackDropPink
        )
    }
    /**
     * Matches playNextIcon in glyph and description, but adds the cyan tint.
     */
    val tintedPlayNextIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.QueueMusic,
            contentDescription = "Play next",
            tint = TrackDropCyan
        )
    }
    /**
     * Its description names the TrackDrop playlist, which tells it apart from the other queue
     * actions for screen-reader users.
     */
    val addToPlaylistIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.PlaylistAdd,
            contentDescription = "Add to TrackDrop playlist",
            tint = TrackDropPurple
        )
    }
}
