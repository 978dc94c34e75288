/*
 * Draws one podcast episode row. invoke looks up the episode at index and shows a full-width
 * TvAction with its title. Its click handler is a TvPodcastPlayAction, remembered per container
 * and episode.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.podcasts.PodcastEpisode

class TvPodcastEpisodeItem(
    private val items: List<PodcastEpisode>,
    private val container: AppContainer
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items' bounds, or the lookup throws.
        val episode = items[index]
        TvAction(
            episode.title,
            Modifier.fillMaxWidth(),
            onClick = remember(container, episode) { TvPodcastPlayAction(container, episode) }
        )
    }
}
