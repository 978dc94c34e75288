/*
 * Plays podcast episodes through the shared foreground stream player by converting each episode
 * into a stream item, passing the beforePlay callback straight through.
 */
package com.lanrovex.trackdrop.podcasts

import android.content.Context
import com.lanrovex.trackdrop.playback.ForegroundStreamPlayer
import com.lanrovex.trackdrop.playback.StreamItem

class PodcastPlayer(
    context: Context,
    beforePlay: () -> Unit,
) : ForegroundStreamPlayer(context, "podcasts", beforePlay) {
    fun play(episode: PodcastEpisode) {
        // Fields map by position, so the show title fills the item's third slot.
        play(StreamItem(episode.id, episode.title, episode.showTitle, episode.audio, episode.artwork))
    }
}
