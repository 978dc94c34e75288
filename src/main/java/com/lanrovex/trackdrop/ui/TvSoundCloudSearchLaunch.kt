/*
 * Suspends while searchTracks runs with the same five arguments in the same order, adding no
 * behaviour of its own.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.runtime.MutableState
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.soundcloud.SoundCloudTrack

private suspend fun launchTvSoundCloudSearch(loading: MutableState<Boolean>, status: MutableState<String?>, container: AppContainer, query: MutableState<String>, tracks: MutableState<List<SoundCloudTrack>>) {
    searchTracks(loading, status, container, query, tracks)
}
