package com.lanrovex.trackdrop.ui

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanrovex.trackdrop.applemusic.AppleMusicAvailability
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun LazyItemScope.homeColumnItem(model: HomeViewModel, state: androidx.compose.runtime.State<HomeUiState>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        TvSectionHeading(tvHomeState(state).title)
        Text(
            text = when {
                // Cache is checked first, so cached content shows the offline note even when the
                // title is "Made for You".
                tvHomeState(state).fromCache -> "Previously loaded • offline cache"
                // Matches the heading text exactly, so renaming that heading changes this
                // subtitle.
                tvHomeState(state).title == "Made for You" -> "Personalized by Apple Music"
                else -> "Apple Music catalog • not personalized"
            },
            color = tvMuted,
            fontSize = 13.sp
        )
        val songs = tvHomeState(state).songs
        // Keyed on model, so the same callbacks are passed on every recomposition and are replaced
        // only when model changes.
        val onSongClick = remember(model) { model::playSongOnPhone }
        val onSongAction = remember(model) { model::addToQueueOnPhone }
        TvSongPages(
            songs = songs,
            onSongClick = onSongClick,
            onSongAction = onSongAction
        )
        TvAction(
            label = "Refresh catalog",
            onClick = { refreshCatalogClick(model) }
        )
    }
}

internal fun refreshCatalogClick(model: HomeViewModel) {
    model.refresh()
}

@Composable
private fun LazyItemScope.podcastsItem(onSelect: (String) -> Unit) {
    TvAction(
        label = "Podcasts · discover shows and episodes",
        modifier = Modifier.fillMaxWidth(),
        onClick = { podcastsClick(onSelect) }
    )
}

private fun podcastsClick(onSelect: (String) -> Unit) {
    onSelect("Podcasts")
}

@Composable
private fun LazyItemScope.soundCloudItem(onSelect: (String) -> Unit) {
    TvAction(
        label = "SoundCloud · explore public DJ mixes",
        modifier = Modifier.fillMaxWidth(),
        onClick = { soundCloudClick(onSelect) }
    )
}

private fun soundCloudClick(onSelect: (String) -> Unit) {
    onSelect("SoundCloud")
}

@Composable
private fun LazyItemScope.socialItem(onSelect: (String) -> Unit) {
    TvAction(
        label = "Around TrackDrop · music social feed",
        modifier = Modifier.fillMaxWidth(),
        onClick = { socialClick(onSelect) }
    )
}

private fun socialClick(onSelect: (String) -> Unit) {
    // The selection key differs from the button label, so renaming the label does not change this
    // key.
    onSelect("Music Social")
}

@Composable
private fun LazyItemScope.appleMusicItem(
    availability: AppleMusicAvailability,
    scope: CoroutineScope,
    model: HomeViewModel,
    launcher: ManagedActivityResultLauncher<*, *>
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = availability.message,
            modifier = Modifier.weight(1f),
            color = trackDropYellow
        )
        // The message always shows, but the button appears only when sdkCompiled is set.
        if (availability.sdkCompiled) {
            TvAction(
                label = "Connect Apple Music",
                onClick = { connectAppleMusicClick(scope, launcher, model) }
            )
        }
    }
}

private fun connectAppleMusicClick(
    scope: CoroutineScope,
    launcher: ManagedActivityResultLauncher<*, *>,
    model: HomeViewModel
) {
    // Runs in a coroutine on scope, so the click returns at once and the work ends if scope is
    // cancelled.
    scope.launch {
        connectAppleMusicBlock(launcher, model)
    }
}
