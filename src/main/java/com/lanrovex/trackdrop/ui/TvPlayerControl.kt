/*
 * Draws a fixed-height TV player button with an icon and a one-line label inside TvFocusSurface,
 * which takes the click handler and passes focus state back to the content. The tint is chosen
 * from focus and the primary flag on each recomposition. Icon and label share that tint, so they
 * change colour together.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TvPlayerControl(
    label: String,
    icon: ImageVector,
    modifier: Modifier = Modifier,
    primary: Boolean = false,
    selected: Boolean = false,
    onClick: () -> Unit,
) {
    // Height is fixed at 48dp on top of the caller's modifier; a primary control is passed as
    // selected even when selected is false.
    TvFocusSurface(
        modifier = modifier.height(48.dp),
        selected = primary || selected,
        onClick = onClick,
    ) { focused ->
        val tint = if (focused) TrackDropCyan else if (primary) TrackDropYellow else Color.White
        // Focus wins over primary: a focused primary control is TrackDropCyan, an unfocused
        // primary one is TrackDropYellow, and any other unfocused control is white.
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 9.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description, so the label text is the only description the
            // control gives.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(19.dp),
                tint = tint,
            )
            // Long labels are cut to one line with an ellipsis instead of growing past the
            // fixed-height row.
            Text(
                text = label,
                color = tint,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
