package com.lanrovex.trackdrop.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.account.AccountState
import com.lanrovex.trackdrop.core.model.AppleMusicSong
import kotlinx.coroutines.launch
import org.json.JSONObject

// Status card shown as a single item in the TV agent list.
@Composable
fun LazyItemScope.tvAgentItem(state: MutableState<String>) = MessageCard(state.value)

// Stable list key for songs in the TV agent results.
fun tvAgentSongKey(song: AppleMusicSong): Any = song.id

@Composable
fun TvMessages(container: AppContainer, account: AccountState) {
    val scope = rememberCoroutineScope()
    val conversations = remember { mutableStateOf(emptyList<JSONObject>()) }
    // Only the open conversation id survives recreation; the lists and status live in plain
    // remember and are filled again by the effect below.
    val selected = rememberSaveable { mutableStateOf<String?>(null) }
    val messages = remember { mutableStateOf(emptyList<JSONObject>()) }
    val status = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    // Conversations need a TrackDrop session with a usable access token.
    val signedIn = account is AccountState.SignedIn && !container.accountRepository.accessToken.isNullOrBlank()

    // Keyed on selection and sign-in, so opening or closing a conversation, or losing the session,
    // cancels the running load and starts a new one.
    LaunchedEffect(selected.value, signedIn) {
        tvMessagesRefresh(signedIn, container, loading, selected, conversations, messages, status)
    }
    // Back closes an open conversation first; with nothing selected the handler is disabled and
    // back leaves the screen as usual.
    BackHandler(enabled = selected.value != null) { selected.value = null }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Messages", color = TrackDropYellow, fontSize = 30.sp)
        if (!signedIn) {
            // Also shown when signed in but the access token is missing or blank.
            MessageCard("Your private conversations require a TrackDrop account. Account sign-in is not available on this TV build yet; your Apple Music connection is separate.")
        } else {
            TvAction("Refresh") {
                // This scope is tied to the composable, so a manual refresh is cancelled when the
                // screen leaves composition.
                scope.launch { tvMessagesRefresh(signedIn, container, loading, selected, conversations, messages, status) }
            }
            if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            status.value?.let { MessageCard(it) }
            LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                tvMessagesList(selected, conversations, messages, this)
            }
        }
    }
}
