/*
 * Renders one social feed entry per lazy-list index as a focusable, full-width card whose text is
 * built from that entry's JSON fields.
 */
package com.lanrovex.trackdrop.ui

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import org.json.JSONObject

private class TvSocialFeedItemContent(private val items: List<JSONObject>) : LazyItemScope.(Int, androidx.compose.runtime.Composer, Int) -> Unit {
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: androidx.compose.runtime.Composer, changed: Int) {
                Box(
                    modifier = Modifier.fillMaxWidth().tvFocusOutline().focusable(),
                    contentAlignment = Alignment.TopStart,
                ) {
                    val item = items[index]
                    // Reads the five keys in this fixed order, drops blank values and the literal
                    // text "null", and removes repeats, so {title:"A", artist:"A"} gives just "A"
                    // while two different values become two lines.
                    val text = listOf("display_name", "text", "title", "artist", "body")
                        .mapNotNull { key -> item.optString(key).takeIf { it.isNotBlank() && it != "null" } }
                        .distinct()
                        .joinToString("\n")
                    // An entry with none of the keys falls back to this fixed label.
                    MessageCard(text.ifBlank { "Music activity" })
                }
            
    }
}
