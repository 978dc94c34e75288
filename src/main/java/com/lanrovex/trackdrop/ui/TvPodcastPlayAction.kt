/*
 * Click handler that, when invoked, plays the episode it holds on the podcast player from the app
 * container.
 */
package com.lanrovex.trackdrop.ui

import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.podcasts.PodcastEpisode

internal class TvPodcastPlayAction(
    private val container: AppContainer,
    private val episode: PodcastEpisode,
) : () -> Unit {
    override fun invoke() {
        container.podcastPlayer.play(episode)
    }
}
