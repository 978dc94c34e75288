/*
 * Suspend callback that runs loadSocialFeed with the container and the loading, status, cursor and
 * rows states. It does not pass append, so loadSocialFeed's default applies.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.runtime.MutableState

import com.lanrovex.trackdrop.AppContainer

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

internal class TvSocialFeedInitialLoad(
    private val container: AppContainer,
    private val loading: MutableState<Boolean>,
    private val status: MutableState<String?>,
    private val cursor: MutableState<String?>,
    private val rows: MutableState<List<JSONObject>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loadSocialFeed(container, loading, status, cursor, rows)
    }
}
