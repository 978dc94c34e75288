/*
 * Holds the podcast search's state holders and the app container, so the search can run later as
 * one suspending call.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.runtime.MutableState
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.podcasts.PodcastShow

internal class TvPodcastsSearchTask(
    private val loading: MutableState<Boolean>,
    private val status: MutableState<String?>,
    private val container: AppContainer,
    private val query: MutableState<String>,
    private val shows: MutableState<List<PodcastShow>>,
) {
    /**
     * Must run in a coroutine. It passes the MutableState objects on, not their values, so each
     * call sees the query as it is at that moment.
     */
    suspend operator fun invoke() = searchPodcasts(loading, status, container, query, shows)
}
