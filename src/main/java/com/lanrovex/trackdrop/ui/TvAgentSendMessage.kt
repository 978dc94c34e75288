/*
 * Posts the current prompt to the agent endpoint and writes the reply text and suggested actions
 * into Compose state. The body adds text mode, the playing track and, when signed in, the user ID.
 * A bearer header is sent only when a token exists. Loading brackets the call, and resolvedSongs
 * is cleared first.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.runtime.MutableState
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.account.AccountState
import com.lanrovex.trackdrop.core.model.AppleMusicSong
import com.lanrovex.trackdrop.core.model.PlaybackState
import com.lanrovex.trackdrop.core.network.JsonHttpClient
import kotlinx.coroutines.CoroutineScope
import org.json.JSONArray
import org.json.JSONObject

internal suspend fun sendAgentMessage(scope: CoroutineScope, container: AppContainer, loading: MutableState<Boolean>, resolvedSongs: MutableState<List<AppleMusicSong>>, prompt: MutableState<String>, reply: MutableState<String>, actions: MutableState<List<JSONObject>>) {
    loading.value = true; resolvedSongs.value = emptyList()
    val body = JSONObject().put("prompt", prompt.value).put("mode", "text")
        .put("recentTracks", JSONArray(listOfNotNull((container.playbackEngine.state.value as PlaybackState).current?.let { "${it.title} - ${it.artist}" })))
        .put("cleanOnly", false)
    (container.accountRepository.state.value as? AccountState.SignedIn)?.profile?.userId?.let { body.put("userID", it) }
    val headers = container.accountRepository.accessToken?.let { mapOf("Authorization" to "Bearer $it") }.orEmpty()
    runCatching { JsonHttpClient().request("https://agent-stats.example/api/v1/ai/agent/message", "POST", headers, body) as JSONObject }
        .onSuccess { response ->
            reply.value = listOf("reply", "speak_text", "message").map(response::optString).firstOrNull { it.isNotBlank() && it != "null" } ?: "The agent returned no reply."
            actions.value = response.optJSONArray("actions")?.objects().orEmpty()
        }
        .onFailure { reply.value = "TrackDrop agent unavailable: ${it.message}"; actions.value = emptyList() }
    loading.value = false
}
