/*
 * Renders one podcast show of a lazy list as a full-width TV action labelled "title · publisher".
 * Clicking it makes that show the selected one through TvPodcastSelectAction.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.lanrovex.trackdrop.podcasts.PodcastShow

class TvPodcastsShowItem(
    private val items: List<Any?>,
    private val selected: MutableState<PodcastShow?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The entry at i must be a PodcastShow, or the cast throws a ClassCastException.
        val show = items[i] as PodcastShow
        TvAction(show.title + " · " + show.publisher, Modifier.fillMaxWidth(), onClick = TvPodcastSelectAction(show, selected))
    }
}
