/*
 * Renders a vertical TV library menu that groups two TrackDrop destinations and three Apple Music
 * destinations under small muted headings. The caller owns the selection: it passes the current
 * key in as choice and gets a new key back through select, so the menu keeps no state of its own.
 * Each destination compares choice with its own fixed key to decide whether it is highlighted. If
 * choice matches no key, no row is highlighted.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.QueueMusic
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TvLibraryNavigation(
    choice: String,
    modifier: Modifier = Modifier,
    select: (String) -> Unit,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Your Music", fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text("TRACKDROP", color = TvMuted, fontSize = 10.sp, letterSpacing = 1.sp)
        // This row's key is "TrackDrop", not its label, so it stays distinct from the Apple Music
        // "Playlists" row below. For example, a choice of "Playlists" highlights only that lower
        // row.
        LibraryDestination(
            label = "Playlists",
            description = "TrackDrop playlists",
            icon = Icons.Default.QueueMusic,
            selected = choice == "TrackDrop",
            onClick = { select("TrackDrop") },
        )
        LibraryDestination(
            label = "Liked Songs",
            description = "TrackDrop liked songs",
            icon = Icons.Default.Favorite,
            selected = choice == "Liked Songs",
            onClick = { select("Liked Songs") },
        )
        // This gap adds to the 6.dp column spacing to set the two groups apart.
        Spacer(Modifier.height(4.dp))
        Text("APPLE MUSIC", color = TvMuted, fontSize = 10.sp, letterSpacing = 1.sp)
        // Apple Music keys equal their labels, so select returns the same text that the row shows.
        LibraryDestination(
            label = "Songs",
            description = "Apple Music songs",
            icon = Icons.Default.MusicNote,
            selected = choice == "Songs",
            onClick = { select("Songs") },
        )
        LibraryDestination(
            label = "Playlists",
            description = "Apple Music playlists",
            icon = Icons.Default.QueueMusic,
            selected = choice == "Playlists",
            onClick = { select("Playlists") },
        )
        LibraryDestination(
            label = "Albums",
            description = "Apple Music albums",
            icon = Icons.Default.Album,
            selected = choice == "Albums",
            onClick = { select("Albums") },
        )
    }
}

/**
 * Draws one fixed-height destination row. The description becomes the row's accessibility text, so
 * screen readers can tell apart rows that share a visible label.
 */
@Composable
private fun LibraryDestination(
    label: String,
    description: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
) {
    TvFocusSurface(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(40.dp)
                .semantics { contentDescription = description },
        selected = selected,
        onClick = onClick,
    ) { focused ->
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 10.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has a null description because the enclosing row already carries one. The
            // icon and label take the accent colour when the row is focused or selected, and stay
            // muted otherwise.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(17.dp),
                tint = if (focused || selected) TrackDropCyan else TvMuted,
            )
            // maxLines = 1 keeps a long label on a single line inside the 40.dp row.
            Text(
                label,
                color = if (focused || selected) TrackDropCyan else TvMuted,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        }
    }
}
