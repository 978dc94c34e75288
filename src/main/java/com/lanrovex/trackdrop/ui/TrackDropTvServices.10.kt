package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanrovex.trackdrop.AppContainer
import com.lanrovex.trackdrop.core.network.JsonHttpClient
import com.lanrovex.trackdrop.ui.theme.Cream100
import com.lanrovex.trackdrop.ui.theme.Cream200
import com.lanrovex.trackdrop.ui.theme.SurfaceContainer
import kotlinx.coroutines.launch
import org.json.JSONObject

// Fetches one page of the public social feed; with [append] the page is added to the
// current items and de-duplicated by id.
private suspend fun loadSocialFeed(
    container: AppContainer,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    cursor: MutableState<String?>,
    items: MutableState<List<JSONObject>>,
    append: Boolean = false,
) {
    isLoading.value = true
    errorMessage.setSocialFeedError(null)
    val token = container.accountRepository.getAccessToken()
    // Without a token no Authorization header is sent.
    val headers = token?.let { mapOf("Authorization" to "Bearer $it") }.orEmpty()
    runCatching {
        val client = JsonHttpClient()
        // The cursor is sent only when appending, so a refresh always starts from the first page.
        val cursorQuery = if (append) "&cursor=${encode(cursor.value.orEmpty())}" else ""
        val url = "https://social-stats.example/api/v1/social-feed?limit=20$cursorQuery"
        // A non-object response makes this cast throw, which runCatching turns into the failure
        // message.
        client.request(url, headers = headers) as JSONObject
    }.onSuccess { payload ->
        val values = payload.optJSONArray("items")?.objects().orEmpty()
        if (append) {
            val seen = HashSet<String>()
            // HashSet.add returns false for an id already seen, so the first copy wins: items
            // already shown keep their place and repeats from the new page are dropped.
            items.setSocialFeedItems((items.value + values).filter { seen.add(it.optString("id")) })
        } else {
            items.setSocialFeedItems(values)
        }
        // A JSON null comes back from optString as the text "null", so it is treated like a blank
        // value; a null cursor means no further page and hides "Load more".
        cursor.setSocialFeedCursor(payload.optString("next_cursor").takeUnless { it.isBlank() || it == "null" })
        // An empty result is shown through the error text rather than as a blank list.
        if (items.value.isEmpty()) errorMessage.setSocialFeedError("No public listening activity yet.")
    }.onFailure { error ->
        errorMessage.setSocialFeedError("TrackDrop social feed unavailable: ${error.message}")
    }
    // Reached after both success and failure, so the loading flag always clears.
    isLoading.value = false
}

private fun MutableState<List<JSONObject>>.setSocialFeedItems(
    listings: List<JSONObject>,
) {
    value = listings
}

private fun MutableState<String?>.setSocialFeedCursor(
    primarySoundId: String?,
) {
    value = primarySoundId
}

private fun MutableState<String?>.setSocialFeedError(
    primarySoundId: String?,
) {
    value = primarySoundId
}

private fun refreshSocialFeed(
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    isLoading: MutableState<Boolean>,
    container: AppContainer,
    errorMessage: MutableState<String?>,
    cursor: MutableState<String?>,
    items: MutableState<List<JSONObject>>,
) {
    if (!isLoading.value) coroutineScope.launch { loadSocialFeed(container, isLoading, errorMessage, cursor, items) }
}

private fun LazyListScope.socialFeedItems(
    items: MutableState<List<JSONObject>>,
    cursor: MutableState<String?>,
    coroutineScope: kotlinx.coroutines.CoroutineScope,
    container: AppContainer,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
) {
    val values = items.value
    // LazyList keys must be unique within the list, which the id filter on appended pages keeps.
    items(values.size, key = { values[it].optString("id") }) { index -> SocialListingCard(values[index]) }
    if (cursor.value != null) item {
        TvAction(
            "Load more",
            onClick = remember(coroutineScope, container) { { if (!isLoading.value) coroutineScope.launch { loadSocialFeed(container, isLoading, errorMessage, cursor, items, append = true) } }},
        )
    }
}

@Composable
private fun SocialListingCard(
    listing: JSONObject,
) {
    Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(SurfaceContainer).padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(listing.safeDisplayText("payload.partner_display_name", "partner_id", fallback = "TrackDrop listener"), color = Cream100, fontWeight = FontWeight.Bold)
        Text("Recently played full tracks: ${listing.safeDisplayText("payload.partner_recently_played_track_ids")}", color = Cream200)
        Text(listing.safeDisplayText("payload.natas_top_tracks.track_ids", "payload.natas_top_tracks"), color = Cream200, maxLines = 5, overflow = TextOverflow.Ellipsis)
        Text(listing.safeDisplayText("advisory_disclaimer", fallback = "Advisory only; TrackDrop does not verify these claims."), color = Cream200)
    }
}
