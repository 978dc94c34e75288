/*
 * A search entry for TV remotes: a focusable field showing the query beside a Search button, and a
 * dialog with an on-screen key grid that opens when the field is clicked. The query is held by the
 * caller; every edit goes through update, which passes the new text to change, and the view only
 * redraws from the query it is given. The same key handler is attached to both the row and the
 * dialog surface, so remote or hardware keys can edit the query in either place. When the dialog
 * closes, a LaunchedEffect keyed on showKeyboard puts focus back on the field.
 */
package com.lanrovex.trackdrop.ui

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * The search callback is only invoked when the query is not blank, whether it comes from Enter,
 * the row button or the dialog's Search key.
 */
@Composable
fun TvSearchEntry(query: String, change: (String) -> Unit, search: () -> Unit) {
    var showKeyboard by remember { mutableStateOf(false) }
    // Starts false, so the effect's first run at composition does not take focus; openKeyboard
    // sets it to true.
    var focusDisplayOnClose by remember { mutableStateOf(false) }
    val displayFocus = remember { FocusRequester() }

    // unicodeChar is 0 for keys that produce no character, such as the D-pad arrows, so those are
    // not consumed here and still move focus. A key-down on A gives 97 and is insertable;
    // DPAD_LEFT gives 0 and is not.
    fun isInsertable(event: NativeKeyEvent): Boolean {
        val value = event.unicodeChar
        return event.action == NativeKeyEvent.ACTION_DOWN && value > 0 && !Character.isISOControl(value)
    }

    // Caps the query at 200 UTF-16 chars: a 199-char query plus "ab" becomes 200 chars ending in
    // "a".
    fun update(value: String) {
        change(value.take(200))
    }

    // Appends to the query this composition received, not to any value changed since.
    fun insert(text: String) {
        update(query + text)
    }

    // Removes the last code point, so surrogate pairs go as one character.
    fun backspace() {
        var value = query
        if (value.isNotEmpty()) {
            // For "ab😀" (length 4, the emoji taking two chars), the offset is 2 and the result is
            // "ab".
            value = value.substring(0, value.offsetByCodePoints(value.length, -1))
        }
        // Runs even for an empty query, so change("") is still sent.
        update(value)
    }

    // Lets a remote or hardware keyboard type straight into the query.
    val remoteHandler = Modifier.onPreviewKeyEvent { keyEvent ->
        val native = keyEvent.nativeKeyEvent
        when {
            // Both down and up are consumed so neither reaches other handlers, but only the down
            // deletes.
            native.keyCode == NativeKeyEvent.KEYCODE_DEL -> { if (native.action == NativeKeyEvent.ACTION_DOWN) backspace(); true }
            // Acts on key-up, after the whole press. The dialog is hidden before search runs.
            native.keyCode == NativeKeyEvent.KEYCODE_ENTER -> { if (native.action == NativeKeyEvent.ACTION_UP && query.isNotBlank()) { showKeyboard = false; search() }; true }
            // Character.toChars builds a two-char string for code points above 0xFFFF.
            isInsertable(native) -> { insert(String(Character.toChars(native.unicodeChar))); true }
            else -> false
        }
    }

    // Returns focus to the search field once the keyboard dialog has been closed.
    LaunchedEffect(showKeyboard) {
        if (!showKeyboard && focusDisplayOnClose) displayFocus.requestFocus()
    }

    // Needs no keys, because it only writes state that is held for the life of this composable.
    val openKeyboard = remember { { focusDisplayOnClose = true; showKeyboard = true } }
    // Keyed on query and search, so the lambda checks the current query rather than a stale one.
    val runSearch = remember(query, search) { { if (query.isNotBlank()) search() } }

    Row(
        modifier = remoteHandler.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        TvFocusSurface(
            modifier = Modifier
                .weight(1f)
                .height(50.dp)
                .focusRequester(displayFocus)
                .semantics(mergeDescendants = false) {
                    // mergeDescendants is false, so the icon and texts inside keep their own
                    // semantics.
                    contentDescription = "Search music. Press OK to type with the remote."
                },
            onClick = openKeyboard
        ) { focused ->
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    Icons.Default.Keyboard,
                    contentDescription = null,
                    tint = if (focused) TrackDropCyan else TvMuted
                )
                Text(
                    if (query.isBlank()) "Songs, albums, artists…" else query,
                    modifier = Modifier.weight(1f),
                    color = if (query.isBlank()) TvMuted else Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Text("Type", color = TrackDropCyan, fontSize = 13.sp)
            }
        }
        // The button uses runSearch, so with a blank query it does nothing.
        TvPlayerControl("Search", Icons.Default.Search, Modifier.width(110.dp), true, onClick = runSearch)
    }

    if (showKeyboard) {
        // Used as onDismissRequest, so Back or a tap outside the dialog hides it.
        val close = remember { { showKeyboard = false } }
        // Turning off the platform default width lets the 680dp surface set the dialog's width.
        Dialog(
            onDismissRequest = close,
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            val firstKey = remember { FocusRequester() }
            // Focuses the "q" key (row 1, column 0) when the dialog opens, so the D-pad starts on
            // the letters. It waits a frame: the dialog's window takes focus on its first layout,
            // which puts it on the first key, and a request made before that is lost.
            LaunchedEffect(Unit) { withFrameNanos { }; firstKey.requestFocus() }
            // The dialog has its own window, so key events there never reach the row's handler;
            // this surface needs remoteHandler as well.
            Surface(
                modifier = remoteHandler.width(680.dp),
                shape = RoundedCornerShape(22.dp),
                color = Color(0xFF181320)
            ) {
                Column(
                    modifier = Modifier.padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text("Search Apple Music", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    Text(
                        if (query.isBlank()) "Type with your remote" else query,
                        modifier = Modifier.fillMaxWidth().height(34.dp),
                        color = if (query.isBlank()) TvMuted else TrackDropCyan,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    // Four rows of ten keys. Row 1, column 0 is the q key, which gets the initial
                    // focus.
                    val rows = listOf("1234567890", "qwertyuiop", "asdfghjkl'", "zxcvbnm&.-")
                    rows.forEachIndexed { rowIndex, row ->
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            row.forEachIndexed { columnIndex, character ->
                                val focusThis = rowIndex == 1 && columnIndex == 0
                                // Keyed on query as well as change and character, so a stored
                                // lambda never appends to an old query.
                                val updateWithCharacter = remember(change, query, character) {
                                    { insert(character.toString()) }
                                }
                                TvFocusSurface(
                                    modifier = Modifier
                                        .weight(1f)
                                        .height(38.dp)
                                        .then(if (focusThis) Modifier.focusRequester(firstKey) else Modifier),
                                    onClick = updateWithCharacter
                                ) { focused ->
                                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                        // Keys are drawn in uppercase but insert the lowercase
                                        // character from the row string.
                                        Text(
                                            character.uppercaseChar().toString(),
                                            color = if (focused) TrackDropCyan else Color.White,
                                            fontSize = 16.sp,
                                            fontWeight = FontWeight.SemiBold
                                        )
                                    }
                                }
                            }
                        }
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Space and Backspace go through insert and backspace, so they keep the
                        // 200-char cap.
                        val addSpace = remember(change, query) { { insert(" ") } }
                        TvAction("Space", Modifier.weight(1f), onClick = addSpace)
                        val removePreviousCharacter = remember(change, query) { { backspace() } }
                        TvAction("Backspace", Modifier.weight(1.3f), onClick = removePreviousCharacter)
                        // Calls change directly, because an empty string needs no truncation.
                        val clearQuery = remember(change) { { change("") } }
                        TvAction("Clear", Modifier.weight(1f), onClick = clearQuery)
                        // With a blank query the dialog stays open and nothing is searched;
                        // otherwise it closes first, then searches.
                        val submitQuery = remember(query, search) { { if (query.isNotBlank()) { showKeyboard = false; search() } } }
                        TvAction("Search", Modifier.weight(1f), selected = true, onClick = submitQuery)
                        // Hides the dialog without searching. Focus then returns to the field
                        // through the effect keyed on showKeyboard.
                        val closeKeyboard = remember { { showKeyboard = false } }
                        TvAction("Close", Modifier.weight(1f), onClick = closeKeyboard)
                    }
                }
            }
        }
    }
}
