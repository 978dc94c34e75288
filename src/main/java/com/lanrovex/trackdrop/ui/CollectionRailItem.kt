/*
 * Renders one collection as a fixed-width rail tile: square artwork, a bold title and a dimmed
 * subtitle, each cut to one line. Artist artwork gets a 68.dp radius, half of the 136.dp size,
 * which makes it round. The tile has a focus outline and reacts to clicks only when a click
 * handler is given.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lanrovex.trackdrop.core.model.AppleMusicCollection
import com.lanrovex.trackdrop.core.model.AppleMusicCollectionKind

@Composable
internal fun CollectionRailItem(item: AppleMusicCollection, onClick: ((AppleMusicCollection) -> Unit)?) {
    // The width is fixed at 136.dp to match the artwork, so long titles are cut short with an
    // ellipsis and never widen the rail.
    Column(
        modifier = Modifier.width(136.dp).then(
            if (onClick != null) {
                Modifier
                    .tvFocusOutline()
                    .clickable(role = Role.Button) { onClick(item) }
            } else {
                // A null handler leaves the plain Modifier, so the tile gets no outline, no click
                // handling and no button role.
                Modifier
            },
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Artists get round artwork, everything else rounded corners
        RemoteArtwork(item.artworkUrl, Modifier.size(136.dp), if (item.kind == AppleMusicCollectionKind.ARTIST) 68.dp else 20.dp)
        Spacer(Modifier.height(7.dp))
        Text(item.title, fontWeight = FontWeight.Bold, overflow = TextOverflow.Ellipsis, maxLines = 1)
        // White at 55% alpha and 12.sp ranks the subtitle below the bold title.
        Text(item.subtitle, color = Color.White.copy(alpha = 0.55f), fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
    }
}
