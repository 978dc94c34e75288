/*
 * Suspend callback that calls loadSocialFeed with the same states as TvSocialFeedInitialLoad. The
 * only difference is that it passes append = false explicitly.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.runtime.MutableState

import com.lanrovex.trackdrop.AppContainer

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class TvSocialFeedReload(
    private val container: AppContainer,
    private val loading: MutableState<Boolean>,
    private val status: MutableState<String?>,
    private val cursor: MutableState<String?>,
    private val rows: MutableState<List<JSONObject>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loadSocialFeed(container, loading, status, cursor, rows, append = false)
    }
}
