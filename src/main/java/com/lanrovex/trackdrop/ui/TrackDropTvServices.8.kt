package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.account.AccountState

@Composable
fun TvSettings(container: AppContainer, model: HomeViewModel) {
    // Collected as Compose state so the status card and the sign-out action recompose whenever the
    // account state changes.
    val state by container.accountRepository.state.collectAsState()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), Arrangement.spacedBy(14.dp)) {
        TvAudioQuality(container)
        Text("Settings", color = TrackDropYellow, fontSize = 30.sp)
        // A null or blank user token both read as not connected; every account state other than
        // SignedIn reads as not signed in.
        MessageCard("TrackDrop 0.3.4-tv\nMusicKit SDK: included\nApple Music: " +
            (if (container.appleMusicRepository.musicUserToken.isNullOrBlank()) "not connected" else "authorized") +
            "\nTrackDrop account: " + (if (state is AccountState.SignedIn) "signed in" else "not signed in"))
        MessageCard("Playback pauses when TrackDrop leaves the foreground. Podcasts, SoundCloud and Apple Music keep separate playback state.")
        TvAction("Refresh Apple Music catalog", onClick = model::refresh)
        // Offered only while the collected state is SignedIn.
        if (state is AccountState.SignedIn) TvAction("Sign out of TrackDrop", onClick = { container.accountRepository.signOut() })
    }
}
