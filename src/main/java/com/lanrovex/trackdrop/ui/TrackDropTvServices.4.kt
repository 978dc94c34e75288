package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.core.network.JsonHttpClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Loads the conversation list, or the messages of the selected conversation.
suspend fun refreshTvMessages(
    loggedIn: Boolean,
    container: AppContainer,
    loading: MutableState<Boolean>,
    selected: MutableState<String?>,
    conversations: MutableState<List<JSONObject>>,
    messages: MutableState<List<JSONObject>>,
    status: MutableState<String?>,
) {
    loading.value = true
    // Without a login no request is made, and the lists and status stay unchanged.
    if (!loggedIn) {
        loading.value = false
        return
    }
    val headers = mapOf("Authorization" to "Bearer ${container.accountRepository.accessToken}")
    runCatching {
        val client = JsonHttpClient()
        // A null selection leaves the suffix empty, so the request fetches the conversation list
        // instead of one conversation's messages.
        val suffix = selected.value?.let { "/${encode(it)}/messages" }.orEmpty()
        client.request(
            "https://stats-api.example/api/v1/pm/conversations$suffix",
            headers = headers,
        )
    }.onSuccess { response ->
        val items = response.optJSONArray("items")?.objects() ?: emptyList()
        // The selection is read again here, so the items go to whichever list is selected when the
        // response arrives.
        if (selected.value == null) conversations.value = items else messages.value = items
        // A non-empty result sets status to null, clearing any earlier error or empty-state text.
        status.value = items.isEmpty().let { empty ->
            if (empty) "No ${if (selected.value == null) "conversations" else "messages"} yet." else null
        }
    }.onFailure { status.value = it.message }
    loading.value = false
}

/**
 * After this, the next refresh and the list both show conversations.
 */
fun clearTvMessagesSelection(selected: MutableState<String?>) {
    selected.value = null
}

fun CoroutineScope.launchTvMessagesRefresh(
    loggedIn: Boolean,
    container: AppContainer,
    loading: MutableState<Boolean>,
    selected: MutableState<String?>,
    conversations: MutableState<List<JSONObject>>,
    messages: MutableState<List<JSONObject>>,
    status: MutableState<String?>,
) {
    launch {
        refreshTvMessages(loggedIn, container, loading, selected, conversations, messages, status)
    }
}

fun LazyListScope.buildMessageList(
    selected: MutableState<String?>,
    conversations: MutableState<List<JSONObject>>,
    messages: MutableState<List<JSONObject>>,
) {
    if (selected.value == null) {
        items(conversations.value) { item ->
            Text(item.optString("counterpart"), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(item.optString("last_message_body"), color = MutedText, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    } else {
        items(messages.value) { item ->
            Text(item.optString("text"))
            Text(item.optJSONObject("sender")?.optString("handle") ?: "", color = MutedText)
        }
    }
}
