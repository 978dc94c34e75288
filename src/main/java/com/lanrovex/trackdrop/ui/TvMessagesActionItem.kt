/*
 * Renders one conversation row of a lazy list as a full-width TV action. Clicking the row stores
 * that thread as the selected conversation through TvMessageSelectAction.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.json.JSONObject

class TvMessagesActionItem(
    private val items: List<Any?>,
    private val selected: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val thread = items[i] as JSONObject
        // The title is other_display_name if it is not blank, else other_user.display_name, else
        // "Conversation", which is used only when other_user is absent.
        val title = thread.optString("other_display_name").ifBlank { thread.optJSONObject("other_user")?.optString("display_name") ?: "Conversation" }
        TvAction(title, Modifier.fillMaxWidth(), onClick = TvMessageSelectAction(thread, selected))
    }
}
