/*
 * Provides a Compose design kit for a TV layout: shared colors and rail sizes, a focusable card
 * surface, and the navigation items, cards, media rows, hero banner and paged collection rail
 * built on it. TvFocusSurface is the base piece. It tracks its own focus, picks its fill and
 * border from focus and selection, and passes the focused flag to its content lambda so children
 * can recolor text and icons. TvCollectionPages splits collections into groups of three and lays
 * them in a LazyRow two groups wide. It works out which group counts as current from the scroll
 * state and drives TvGroupPager, whose buttons scroll the row inside a coroutine. TvRailRowHeight
 * and TvRailItemGap together fix the height of a group column so that it fits three media rows.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanrovex.trackdrop.core.model.AppleMusicCollection
import com.lanrovex.trackdrop.core.model.AppleMusicCollectionKind
import com.lanrovex.trackdrop.core.model.AppleMusicSong
import kotlinx.coroutines.launch

/**
 * Secondary text color and idle icon tint, used by every component below that shows a subtitle or
 * an unfocused icon.
 */
val TvMuted = Color(0xFFB8B2C8)

val TvLine = Color(0xFF302A40)

/**
 * Fixed height of every TvMediaRow, which also sizes a group column in TvCollectionPages: 3 × 66dp
 * + 2 × 7dp = 212dp.
 */
val TvRailRowHeight = 66.dp

val TvRailArtworkSize = 46.dp

/**
 * Vertical gap between rows inside one collection group, counted twice in the group column height.
 */
val TvRailItemGap = 7.dp

/**
 * Horizontal gap between collection groups, which is also subtracted once when two group widths
 * are computed from the available width.
 */
val TvRailGroupGap = 14.dp

@Composable
fun TvFocusSurface(
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    black: Boolean = false,
    onClick: () -> Unit,
    content: @Composable (Boolean) -> Unit,
) {
    // Focus is kept locally and written by onFocusChanged, so callers see it only through the
    // content lambda's Boolean argument.
    var focused by remember { mutableStateOf(false) }
    // Focus wins over black, and black wins over selected, so a focused "black" item still gets
    // the focus fill. The color change animates instead of snapping.
    val fill by animateColorAsState(
        when {
            focused -> Color(0xFF35234F)
            black -> Color.Black
            else -> Color(if (selected) 0x663E285B else 0x152B233B)
        },
        label = "focus fill",
    )
    // A focused item gets a solid 2dp cyan border; otherwise the border is a 1dp gradient whose
    // first stop turns purple when the item is selected.
    val strokeColor = if (focused) {
        BorderStroke(2.dp, TrackDropCyan)
    } else {
        BorderStroke(
            1.dp,
            Brush.linearGradient(
                listOf(
                    if (selected) TrackDropPurple else Color.White.copy(alpha = .32f),
                    Color.White.copy(alpha = .07f),
                    TrackDropPurple.copy(alpha = .26f),
                ),
            ),
        )
    }
    // The focus listener sits before clickable in the chain so it sees the focus that the
    // clickable element takes; the selected semantics lets accessibility services report
    // selection.
    Surface(
        modifier
            .onFocusChanged { focused = it.isFocused }
            .semantics { this.selected = selected }
            .clickable(role = Role.Button, onClick = onClick),
        shape = RoundedCornerShape(15.dp),
        color = fill,
        border = strokeColor,
    ) {
        // Inner sheen layer drawn over the surface fill; black items get an all-transparent
        // gradient so their black fill shows unchanged.
        Box(
            Modifier.background(
                if (black) {
                    Brush.verticalGradient(listOf(Color.Transparent, Color.Transparent))
                } else {
                    Brush.linearGradient(
                        listOf(
                            Color.White.copy(alpha = .10f),
                            Color.White.copy(alpha = .035f),
                            TrackDropPurple.copy(alpha = .045f),
                        ),
                    )
                },
            ),
        ) {
            // Content is recomposed with the current focus flag each time focus enters or leaves
            // the surface.
            content(focused)
        }
    }
}

@Composable
fun TvNavItem(title: String, modifier: Modifier = Modifier, selected: Boolean, onClick: () -> Unit) {
    // Only a title that equals "More" exactly, case included, gets the black surface, and its text
    // stays yellow whether or not it is focused or selected.
    TvFocusSurface(
        modifier = modifier,
        selected = selected,
        black = title == "More",
        onClick = onClick,
    ) { focused ->
        Column(
            Modifier.padding(horizontal = 13.dp, vertical = 9.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                title,
                color = when {
                    title == "More" -> TrackDropYellow
                    focused || selected -> Color.White
                    else -> TvMuted
                },
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The 2dp underline is always laid out and only colored when selected, so an item
            // keeps the same height when its selection changes.
            Box(
                Modifier
                    .width(18.dp)
                    .height(2.dp)
                    .background(
                        if (selected) TrackDropPink else Color.Transparent,
                        RoundedCornerShape(2.dp),
                    ),
            )
        }
    }
}

@Composable
fun TvBrand() {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.height(24.dp), horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
            // Bar heights in dp; the first two bars are cyan and the last two pink, centered in a
            // 24dp row that the 23dp bar nearly fills.
            listOf(12, 23, 17, 8).forEachIndexed { index, height ->
                Box(
                    Modifier
                        .width(4.dp)
                        .height(height.dp)
                        .background(
                            if (index < 2) TrackDropCyan else TrackDropPink,
                            RoundedCornerShape(3.dp),
                        ),
                )
            }
        }
        Text(
            "TrackDrop",
            fontSize = 21.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = (-0.7).sp,
        )
    }
}

@Composable
fun TvSectionHeading(title: String, detail: String? = null) {
    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
        Text(title, fontSize = 22.sp, fontWeight = FontWeight.Bold, letterSpacing = (-0.4).sp)
        // With a null detail no second line is added, so the heading takes only the title's
        // height.
        if (detail != null) Text(detail, color = TvMuted, fontSize = 13.sp)
    }
}

@Composable
fun TvDestinationCard(
    title: String,
    detail: String,
    icon: ImageVector,
    accent: Color,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // Destination cards are never selected or black; focus only changes the chevron tint.
    TvFocusSurface(
        modifier = modifier,
        onClick = onClick,
    ) { focused ->
        Row(
            Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Both icons pass a null content description, so only the title and detail text carry
            // meaning for accessibility.
            Icon(icon, null, Modifier.size(25.dp), tint = accent)
            // weight(1f) lets the text take the remaining width, which pushes the chevron to the
            // right edge and makes long details wrap to two lines and then ellipsize.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(title, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(
                    detail,
                    color = TvMuted,
                    fontSize = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Icon(Icons.Default.ChevronRight, null, Modifier.size(18.dp), if (focused) TrackDropCyan else TvMuted)
        }
    }
}

@Composable
fun TvHomeHero(
    song: AppleMusicSong?,
    play: () -> Unit,
    browse: () -> Unit,
) {
    // The hero itself is not focusable; it is reached only through its TvAction buttons. The
    // surface is transparent with a gradient border, and the fill gradient is painted on the inner
    // Row.
    Surface(
        shape = RoundedCornerShape(20.dp),
        color = Color.Transparent,
        border = BorderStroke(
            1.dp,
            Brush.linearGradient(
                listOf(
                    Color.White.copy(alpha = .40f),
                    Color.White.copy(alpha = .06f),
                    TrackDropCyan.copy(alpha = .25f),
                ),
            ),
        ),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            Color(0xAA492B70),
                            Color(0x451C394A),
                        ),
                    ),
                )
                .padding(18.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(22.dp),
        ) {
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Text(
                    "YOUR NEXT DISCOVERY",
                    color = TrackDropCyan,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    letterSpacing = 2.sp,
                )
                Text(
                    "Find your next feeling.",
                    fontSize = 29.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = (-0.8).sp,
                )
                // With a song the line reads "title · artist" and is cut to one line with an
                // ellipsis; without one, fixed placeholder text is shown.
                Text(
                    if (song != null) "${song.title} · ${song.artist}" else "Music for whatever’s next.",
                    color = TvMuted,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // With a null song only "Explore music" appears, so play is never offered
                    // without a track.
                    if (song != null) {
                        TvAction("Play discovery", onClick = play)
                    }
                    TvAction("Explore music", onClick = browse)
                }
            }
            // The artwork slot is always 128dp, and it receives null when there is no song.
            RemoteArtwork(song?.artworkUrl, Modifier.size(128.dp), cornerRadius = 13.dp)
        }
    }
}

@Composable
fun TvMediaRow(
    artwork: String?,
    title: String,
    subtitle: String,
    activate: () -> Unit,
    queue: (() -> Unit)? = null,
    actionLabel: String = "Play",
) {
    // The whole row is a single focusable surface that runs activate; its fixed height keeps it in
    // line with the group height math in TvCollectionPages.
    TvFocusSurface(
        modifier = Modifier
            .fillMaxWidth()
            .height(TvRailRowHeight),
        onClick = activate,
    ) { focused ->
        Row(
            Modifier
                .fillMaxSize()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(11.dp),
        ) {
            RemoteArtwork(artwork, Modifier.size(TvRailArtworkSize), cornerRadius = 7.dp)
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(
                    title,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    subtitle,
                    color = TvMuted,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // Both branches fill the same 90dp slot, so titles are cut at the same width whether
            // or not a queue action is present.
            if (queue != null) {
                TvAction("Play next", Modifier.width(90.dp), onClick = queue)
            } else {
                // Without queue the trailing part is only a label and an icon, not a separate
                // control, and the icon turns cyan when the row is focused.
                Row(
                    Modifier.width(90.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(actionLabel, color = TvMuted, fontSize = 12.sp)
                    Icon(
                        Icons.Default.PlayArrow,
                        null,
                        Modifier.size(22.dp),
                        tint = if (focused) TrackDropCyan else TvMuted,
                    )
                }
            }
        }
    }
}

@Composable
fun TvTrackRow(song: AppleMusicSong, play: () -> Unit, queue: () -> Unit) {
    // queue is always passed here, so track rows always show "Play next" and the actionLabel
    // default is never shown.
    TvMediaRow(song.artworkUrl, song.title, song.artist, play, queue)
}

@Composable
fun TvCollectionPages(
    collections: List<AppleMusicCollection>,
    open: (AppleMusicCollection) -> Unit,
) {
    // Groups of three, in order: for example 7 collections give groups of 3, 3 and 1, and an empty
    // list gives no groups.
    val pages = collections.chunked(3)
    // The same list state drives the LazyRow and is read and scrolled by the pager callbacks.
    val pager = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // Keyed on pages.size because the derivation captures lastIndex. For example, with 5 groups
    // scrolled to the end at first visible index 3 it yields 4; with 0 groups lastIndex is -1, the
    // cap becomes 0, and the result is 0.
    val visiblePage by remember(pager, pages.size) {
        // Two groups are visible at once, so the index shown is the leftmost visible group, capped
        // at the last page, or the last page once the row has scrolled to its end.
        derivedStateOf {
            if (!pager.canScrollForward && pager.firstVisibleItemIndex > 0) {
                pages.lastIndex
            } else {
                pager.firstVisibleItemIndex.coerceAtMost((pages.lastIndex).coerceAtLeast(0))
            }
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            // Two groups fit side by side across the available width.
            val cardWidth = (maxWidth - TvRailGroupGap - 4.dp) / 2f
            LazyRow(
                state = pager,
                contentPadding = PaddingValues(2.dp),
                horizontalArrangement = Arrangement.spacedBy(TvRailGroupGap),
            ) {
                // Each group column has the fixed three-row height, so a last group with fewer
                // items leaves empty space below rather than shrinking.
                items(pages.size) { page ->
                    Column(
                        Modifier
                            .width(cardWidth)
                            .height(TvRailRowHeight * 3f + TvRailItemGap * 2f),
                        verticalArrangement = Arrangement.spacedBy(TvRailItemGap),
                    ) {
                        pages[page].forEach { item ->
                            val isStationAction =
                                item.kind == AppleMusicCollectionKind.STATION
                            // A live item always gets the fixed radio label. Otherwise a blank
                            // subtitle falls back to the kind name with only its first letter
                            // capitalized, so STATION becomes "Station".
                            val subtitle =
                                if (item.isLive) {
                                    "Live radio · Apple Music"
                                } else {
                                    item.subtitle.ifBlank {
                                        item.kind.name.lowercase().replaceFirstChar { it.uppercase() }
                                    }
                                }
                            // Stations are labeled "Play" and other kinds "Open", but both call
                            // open(item); no queue is passed, so the label and icon form is shown.
                            TvMediaRow(
                                item.artworkUrl,
                                item.title,
                                subtitle,
                                { open(item) },
                                actionLabel = if (isStationAction) "Play" else "Open",
                            )
                        }
                    }
                }
            }
        }
        // With no groups the pager row is left out, which also keeps count − 1 in TvGroupPager
        // from going below zero.
        if (pages.isNotEmpty()) {
            TvGroupPager(
                page = visiblePage,
                count = pages.size,
                select = { target ->
                    scope.launch {
                        // Moving back scrolls to at most one before the first visible group. For
                        // example, with 4 groups scrolled to the end, the first visible group is 2
                        // and visiblePage is 3. Previous asks for 2, min(2, 1) gives 1, and the
                        // row moves. Scrolling to 2 would leave it where it was and visiblePage
                        // stuck at 3. Forward targets are used as given.
                        pager.animateScrollToItem(
                            if (target < visiblePage) {
                                minOf(target, pager.firstVisibleItemIndex - 1).coerceAtLeast(0)
                            } else {
                                target
                            },
                        )
                    }
                },
            )
        }
    }
}

@Composable
fun TvGroupPager(page: Int, count: Int, select: (Int) -> Unit) {
    Box(Modifier.fillMaxWidth().padding(horizontal = 2.dp)) {
        // Clamped at 0, so on the first group Previous asks for group 0 again.
        TvAction("‹ Previous group", Modifier.align(Alignment.CenterStart)) {
            select((page - 1).coerceAtLeast(0))
        }
        // At most seven dots; the current page's dot wraps around.
        Text(
            "${page + 1} / $count  " + (0 until minOf(count, 7)).joinToString(" ") {
                // For example, with count 10 and page 8 the text reads "9 / 10" and the second dot
                // (8 % 7 = 1) is filled.
                if (it == page % 7) "●" else "·"
            },
            Modifier.align(Alignment.Center),
            color = TrackDropCyan,
            fontSize = 13.sp,
        )
        // Clamped at the last group; count is at least 1 here because the caller shows the pager
        // only when there are groups.
        TvAction("Next group ›", Modifier.align(Alignment.CenterEnd)) {
            select((page + 1).coerceAtMost(count - 1))
        }
    }
}
