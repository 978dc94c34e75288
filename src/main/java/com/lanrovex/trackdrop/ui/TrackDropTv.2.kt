package com.lanrovex.trackdrop.ui

import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.nativeKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.account.AccountState
import com.lanrovex.trackdrop.updates.UpdateStatus

@Composable
fun TvShell(container: AppContainer, account: AccountState) {
    val navigation = rememberSaveable { mutableStateOf("Home") }
    val playerOpen = rememberSaveable { mutableStateOf(false) }
    // The fixed key returns the same HomeViewModel on every recomposition within the owner. The
    // factory is needed because HomeViewModel takes the container.
    val home: HomeViewModel = viewModel(
        key = "tvHome",
        factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T = HomeViewModel(container) as T
        },
    )
    val homeState by home.state.collectAsStateWithLifecycle()
    val playback by home.playback.collectAsStateWithLifecycle()
    val podcastState by container.podcastPlayer.state.collectAsStateWithLifecycle()
    val soundCloudState by container.soundCloudPlayer.state.collectAsStateWithLifecycle()
    val updates by container.appUpdates.state.collectAsStateWithLifecycle()
    val podcastActive = container.podcastActive || container.soundCloudActive
    // When both audio sources are flagged active, SoundCloud takes precedence over podcasts.
    val audio = if (container.soundCloudActive) container.soundCloudPlayer else container.podcastPlayer
    val audioState = if (container.soundCloudActive) soundCloudState else podcastState
    val firstItem = remember { FocusRequester() }
    val playerFocus = remember { FocusRequester() }
    // Whether focus is currently inside the top navigation row.
    val navFocused = remember { mutableStateOf(false) }
    val visualizerOpen = rememberSaveable { mutableStateOf(false) }

    // The visualizer replaces the whole shell, and the early return skips the BackHandler and key
    // handling below. It is closed only through its own callback.
    if (visualizerOpen.value) {
        TvVisualizer(
            container.visualizerSession,
            playback.current,
            playback.isPlaying && !playback.isBuffering,
            { container.hideVisualizerTemporarily() },
            { visualizerOpen.value = false },
        )
        return
    }

    // Back is handled only while the player is open, a screen other than Home is shown, or focus
    // is outside the nav row. On Home with the nav row focused, Back passes through to the system.
    BackHandler(playerOpen.value || navigation.value != "Home" || !navFocused.value) {
        when {
            playerOpen.value -> {
                playerOpen.value = false
                // requestFocus throws if the requester is not attached yet, so failures are
                // swallowed rather than crashing on Back.
                runCatching { playerFocus.requestFocus() }
            }
            navigation.value != "Home" -> navigation.value = "Home"
            else -> runCatching { playerFocus.requestFocus() }
        }
    }

    // This runs again whenever the shell re-enters composition, for example after the visualizer
    // closes, so focus returns to the Home nav item.
    LaunchedEffect(Unit) { firstItem.requestFocus() }

    Box(
        modifier = Modifier.fillMaxSize().onPreviewKeyEvent { event ->
            val native = event.nativeKeyEvent
            // MENU is consumed on both down and up so no other handler sees it. The player opens
            // only on ACTION_UP, so one press opens it once.
            if (native.keyCode == KeyEvent.KEYCODE_MENU) {
                if (native.action == KeyEvent.ACTION_UP) playerOpen.value = true
                true
            } else {
                false
            }
        },
        contentAlignment = Alignment.TopStart,
    ) {
        // Background artwork follows music playback only. While podcast or SoundCloud audio is
        // active it gets null.
        TvAtmosphere(if (podcastActive) null else playback.current?.artworkUrl)
        Column(
            modifier = Modifier.fillMaxSize().padding(horizontal = 30.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Row(
                modifier = Modifier.onFocusChanged { navFocused.value = it.hasFocus }.focusGroup(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                TvBrand()
                TvFocusSurface(
                    modifier = Modifier.focusRequester(playerFocus),
                    selected = playerOpen.value,
                    onClick = { playerOpen.value = true },
                ) { focused -> TvPlayerBadge(focused, playerOpen.value) }
                Spacer(Modifier.weight(1f))
                listOf("Home", "Search", "Radio", "Your Music", "Messages", "More").forEachIndexed { index, title ->
                    TvNavItem(
                        title = title,
                        modifier = if (index == 0) Modifier.focusRequester(firstItem) else Modifier,
                        selected = !playerOpen.value && navigation.value == title,
                    ) {
                        // Picking a tab also closes the player, otherwise the player would keep
                        // covering the selected screen.
                        playerOpen.value = false
                        navigation.value = title
                    }
                }
            }
            // The banner shows only for AVAILABLE or READY. Without a release it falls back to the
            // "Open updates" label.
            updates.takeIf { it.status in listOf(UpdateStatus.AVAILABLE, UpdateStatus.READY) }?.also { update ->
                TvAction(
                    "TrackDrop update available · ${update.release?.versionName ?: "Open updates"}",
                    Modifier.fillMaxWidth(),
                ) {
                    playerOpen.value = false
                    navigation.value = "App updates"
                }
            }
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                when {
                    // Podcast and SoundCloud playback uses the stream player. Music playback uses
                    // TvPlayer below.
                    playerOpen.value && podcastActive -> LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        item {
                            TvStreamPlayer(container)
                        }
                    }
                    playerOpen.value -> TvPlayer(container, home) { visualizerOpen.value = true }
                    else -> when (navigation.value) {
                        "Home" -> TvHome(container, home) { navigation.value = it }
                        "Messages" -> key((account as? AccountState.SignedIn)?.profile?.userId) {
                            TvMessages(container, account)
                        }
                        "Your Music" -> key((account as? AccountState.SignedIn)?.profile?.userId) {
                            TvLibrary(container)
                        }
                        "Search" -> SearchScreen(container, true)
                        "Radio" -> TvRadioGallery(container)
                        "More" -> TvMore { navigation.value = it }
                        "SoundCloud" -> TvSoundCloud(container)
                        "Podcasts" -> TvPodcasts(container)
                        "Music Social" -> TvSocialFeed(container)
                        "Ask TrackDrop" -> TvAgent(container) { navigation.value = it }
                        "Customize Home" -> TvCustomize()
                        "App updates" -> TvAppUpdates(container)
                        "Profile" -> AccountScreen(container, account)
                        "Settings" -> TvSettings(container, home)
                        else -> TvUnavailable(navigation.value)
                    }
                }
            }
            Surface(
                shape = RoundedCornerShape(18.dp),
                color = Color(0x88211D30),
                border = BorderStroke(
                    1.dp,
                    Brush.linearGradient(
                        listOf(
                            Color.White.copy(alpha = 0.35f),
                            Color.White.copy(alpha = 0.08f),
                            TrackDropPurple.copy(alpha = 0.3f),
                        ),
                    ),
                ),
            ) {
                if (podcastActive) {
                    TvNowPlaying(audioState, audio) { playerOpen.value = true }
                } else {
                    TvMusicNowPlaying(container, home, homeState, playback) { playerOpen.value = true }
                }
            }
        }
    }
}
