/*
 * Shows one message from a lazy list as a MessageCard, with the sender's display name above the
 * body.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

class TvMessagesCardItem(
    private val items: List<Any?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // The entry at i must be a JSONObject, or the cast throws.
        val message = items[i] as JSONObject
        MessageCard(message.optString("sender_display_name") + "\n" + message.optString("body"))
    }
}
