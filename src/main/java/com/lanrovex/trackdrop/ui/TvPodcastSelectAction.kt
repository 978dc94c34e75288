/*
 * Click handler that writes its show into the shared selected state and replaces any earlier
 * selection.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.runtime.MutableState
import com.lanrovex.trackdrop.podcasts.PodcastShow

internal class TvPodcastSelectAction(
    private val show: PodcastShow,
    private val selected: MutableState<PodcastShow?>,
) : () -> Unit {
    override fun invoke() { selected.value = show }
}
