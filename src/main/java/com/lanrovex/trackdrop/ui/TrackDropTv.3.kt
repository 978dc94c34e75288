/*
 * Builds the TV shell: a left rail with a player entry and a stream rail, a content area chosen by
 * the string `route`, an overlaid player panel with navigation and the queue, and an overflow menu
 * popup. One key handler on the root box turns media keys into playback toggles, opens the menu on
 * T, and unwinds Back in a fixed order. The panel has its own key handler that keeps horizontal
 * focus inside it. Every branch changes only a few local state values (`route`, `showSidebar`,
 * `showOverflow`) and moves focus back to the shell through one shared `FocusRequester`.
 */
package com.lanrovex.trackdrop.ui

import android.view.KeyEvent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import com.lanrovex.trackdrop.AppContainer

/**
 * Route values are plain strings: "Home" and any other rail route go to the programs screen, while
 * "Settings" and "App updates" get their own screens; `route`, `showSidebar` and `showOverflow`
 * survive recreation through `rememberSaveable`, but the focus flag does not.
 */
@Composable
fun TvShell(container: AppContainer) {
    // Hold the currently selected route locally for this shell.
    var route by rememberSaveable { mutableStateOf("Home") }

    // Whether the player panel is open.
    var showSidebar by rememberSaveable { mutableStateOf(false) }

    // Whether the shell or one of its children holds focus.
    var shellHasFocus by remember { mutableStateOf(false) }

    // Expose menu state to the overflow popup.
    var showOverflow by rememberSaveable { mutableStateOf(false) }

    // Give Compose ownership of the key events that should reach the shell.
    val shellFocusRequester = remember { FocusRequester() }

    // The modifier order matters here: `focusRequester` and `onFocusChanged` come before
    // `focusable`, so they attach to this box's own focus target, and `hasFocus` stays true while
    // any child, such as a rail item, holds focus.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(trackDropNavy)
            .focusRequester(shellFocusRequester)
            .onFocusChanged { shellHasFocus = it.hasFocus }
            .focusable()
            .onPreviewKeyEvent { event ->
                when {
                    // Toggle playback state for the current player surface.
                    event.type == KeyEventType.KeyDown && container.controlKey(event.key) -> {
                        // Toggle playback through the shared controller.
                        container.togglePlayback()
                        // Returning true consumes the key, so a Space press never reaches the
                        // focused child as well as toggling playback.
                        true
                    }

                    // Open the TV menu only when this shell owns keyboard focus.
                    event.type == KeyEventType.KeyDown &&
                        event.key == Key.T &&
                        shellHasFocus -> {
                        // Only the key-down sets the flag; the popup then composes below and takes
                        // focus because it is marked focusable.
                        showOverflow = true
                        true
                    }

                    // Back unwinds in order: panel, then page, then exit. With the panel open on
                    // "Settings", the first Back closes the panel, the second returns to "Home",
                    // and the third falls through to the activity.
                    event.type == KeyEventType.KeyDown && event.key == Key.Back -> {
                        when {
                            // Close the player panel before leaving the TV shell.
                            showSidebar -> {
                                showSidebar = false
                                // The panel's content leaves the composition, so focus is put back
                                // on the shell; otherwise `shellHasFocus` could go false and T
                                // would stop opening the menu.
                                shellFocusRequester.requestFocus()
                                true
                            }

                            // Return from non-Home TV pages before allowing app exit.
                            route != "Home" -> {
                                route = "Home"
                                true
                            }

                            // Return focus to the shell when Back should fall through to the activity.
                            else -> {
                                // Returning false lets the activity's own Back handling run; only
                                // key-down is matched here, so the key-up half also falls to
                                // `else`.
                                shellFocusRequester.requestFocus()
                                false
                            }
                        }
                    }

                    // Forward unclaimed key events to the normal input path.
                    else -> false
                }
            },
    ) {
        Row(
            modifier = Modifier.fillMaxSize(),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxHeight()
                    .background(trackDropNavy)
                    .padding(horizontal = 16.dp, vertical = 24.dp),
            ) {
                // Entry that opens the player panel; its colors follow its own focus.
                var playerEntryFocused by remember { mutableStateOf(false) }
                // `clickable` makes this box focusable, and `onFocusChanged` placed before it
                // observes that focus, using `isFocused` rather than `hasFocus` because the row
                // has no focusable children.
                Box(
                    modifier = Modifier
                        .onFocusChanged { playerEntryFocused = it.isFocused }
                        .clickable { showSidebar = true },
                ) {
                    PlayerEntryRow(
                        active = showSidebar,
                        focused = playerEntryFocused,
                    )
                }

                // `weight(1f)` gives the rail all the column height left below the player entry.
                TvStreamRail(
                    selectedRoute = route,
                    onSelectRoute = { nextRoute ->
                        // Close the player panel before showing content selected from the persistent rail.
                        showSidebar = false
                        route = nextRoute
                    },
                    onOpenSettings = {
                        showSidebar = false
                        route = "Settings"
                    },
                    modifier = Modifier.weight(1f),
                )
            }

            // Content for the selected route.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
            ) {
                // Any route other than the two named ones, including "Home", is passed straight to
                // the programs screen, which receives the route string itself.
                when (route) {
                    "Settings" -> TvSettingsScreen(
                        container = container,
                        modifier = Modifier.fillMaxSize(),
                    )

                    "App updates" -> TvUpdatesScreen(
                        container = container,
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(24.dp),
                    )

                    else -> TvProgramsScreen(
                        container = container,
                        route = route,
                        previewPlaying = false,
                        onOpenSettings = {
                            // Close the player panel before opening TV settings from the manage prompt.
                            showSidebar = false
                            route = "Settings"
                        },
                        modifier = Modifier.fillMaxSize(),
                    )
                }
            }
        }

        // Player panel with navigation and the playback queue.
        AnimatedVisibility(
            visible = showSidebar,
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            // Left and right are consumed on both key-down and key-up, so focus cannot leave the
            // panel sideways into the rail or content. Up, Down, Center and Enter key-downs still
            // pass through for focus movement and clicks.
            ModalDrawerSheet(
                modifier = Modifier
                    .onPreviewKeyEvent { event ->
                        when {
                            // Keep horizontal focus movement inside the panel.
                            event.type == KeyEventType.KeyDown &&
                                (event.key == Key.DirectionLeft || event.key == Key.DirectionRight) -> true

                            event.type == KeyEventType.KeyUp &&
                                (event.key == Key.DirectionLeft || event.key == Key.DirectionRight) -> true

                            // Back closes the panel and returns focus to the shell.
                            event.type == KeyEventType.KeyDown && event.key == Key.Back -> {
                                showSidebar = false
                                shellFocusRequester.requestFocus()
                                true
                            }

                            // Consume the key-up halves of navigation keys.
                            event.key == Key.Back -> event.type == KeyEventType.KeyUp
                            // Matching these keys returns true only for `KeyUp`, so the key-down
                            // reaches the panel's children while the key-up stops here.
                            event.key == Key.DirectionUp -> event.type == KeyEventType.KeyUp
                            event.key == Key.DirectionDown -> event.type == KeyEventType.KeyUp
                            event.key == Key.DirectionCenter -> event.type == KeyEventType.KeyUp
                            event.key == Key.Enter -> event.type == KeyEventType.KeyUp
                            else -> false
                        }
                    }
                    .width(248.dp)
                    .fillMaxHeight(),
                drawerContainerColor = trackDropNavy,
                drawerContentColor = trackDropPaper,
                drawerTonalElevation = 0.dp,
            ) {
                // Choosing a destination closes the panel and refocuses the shell before switching
                // the route, the same way the Back branch leaves the panel.
                TvNavDrawerContent(
                    selectedRoute = route,
                    onSelectRoute = { nextRoute ->
                        showSidebar = false
                        shellFocusRequester.requestFocus()
                        route = nextRoute
                    },
                )
                // The queue list sits under the navigation entries in the same sheet; see
                // `addQueueItems` for its rows.
                LazyColumn {
                    addQueueItems(container)
                }
            }
        }

        // The popup exists only while the flag is set; `onDismissRequest` clears it when the popup
        // is dismissed from outside its actions.
        if (showOverflow) {
            Popup(
                onDismissRequest = { showOverflow = false },
                properties = PopupProperties(focusable = true),
            ) {
                Card(
                    shape = RoundedCornerShape(14.dp),
                    colors = CardDefaults.cardColors(containerColor = trackDropNavyBlue),
                    modifier = Modifier
                        .width(320.dp)
                        .wrapContentHeight()
                        .padding(24.dp),
                ) {
                    Text(
                        text = "TV menu",
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(start = 18.dp, top = 18.dp, bottom = 8.dp),
                    )
                    // Streams reload first, then the menu closes; the route and panel are left as
                    // they were.
                    TvAction("Reload streams") {
                        container.reloadStreams()
                        showOverflow = false
                    }
                    // Going to the updates page also closes the panel, so the page is not hidden
                    // behind it.
                    TvAction("Check app updates") {
                        showSidebar = false
                        route = "App updates"
                        showOverflow = false
                    }
                    TvAction("Close") {
                        showOverflow = false
                    }
                    Spacer(modifier = Modifier.height(14.dp))
                }
            }
        }
    }
}

/**
 * Decides whether a key toggles playback instead of acting as navigation. Center and Enter are
 * ruled out by `Key` first, so they keep their click behavior. Every other key is compared by its
 * Android key code: a media play/pause press or the space bar gives true, and any other key gives
 * false. The receiver is not read.
 */
private fun AppContainer.controlKey(key: Key): Boolean {
    // Handle player-specific shortcuts separately from normal list navigation.
    return when (key) {
        // Select keys keep their normal click behavior.
        Key.DirectionCenter -> false
        Key.Enter -> false

        else -> when (key.nativeKeyCode) {
            // Toggle playback state for the current player surface.
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_SPACE,
                -> true

            else -> false
        }
    }
}
/**
 * Adds two rows to the panel's list, in order: the now-playing view for the container, then an
 * action that stops playback through the same container.
 */
private fun LazyListScope.addQueueItems(
    container: AppContainer,
) {
    item {
        TvStreamNowPlaying(container)
    }
    item {
        TvAction("Stop playback") {
            container.stopPlayback()
        }
    }
}
/**
 * Draws the rail's player entry. The label depends on `active` ("Now playing" while the panel is
 * shown, "Open player" otherwise), and the icon and text both turn cyan when `focused` and yellow
 * when not, over a fixed translucent purple background.
 */
@Composable
private fun PlayerEntryRow(
    active: Boolean,
    focused: Boolean,
) {
    Row(
        modifier = Modifier
            .background(trackDropPurple.copy(alpha = 0.25f))
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the text next to it carries the label.
        Icon(
            imageVector = Icons.Filled.PlayArrow,
            contentDescription = null,
            tint = if (focused) trackDropCyan else trackDropYellow,
            modifier = Modifier.size(21.dp),
        )
        Text(
            text = if (active) "Now playing" else "Open player",
            color = if (focused) trackDropCyan else trackDropYellow,
            fontWeight = FontWeight.Bold,
            fontSize = 14.sp,
        )
    }
}
