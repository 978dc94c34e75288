/*
 * Draws one section row with its name and three TvAction buttons for toggle, move up and move
 * down. All three buttons share the caller's hidden set, order list and preferences, so a tap
 * updates both the UI state and what is stored.
 */
package com.lanrovex.trackdrop.ui

import android.content.SharedPreferences

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun SectionRow(
    index: Int,
    items: List<String>,
    preferences: SharedPreferences,
    hidden: MutableState<Set<String>>,
    order: MutableState<List<String>>
) {
    val item = items[index]
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(item, Modifier.weight(1f), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
        // Keyed by item, not by hidden: the action holds the state object itself and reads its
        // current value on each tap.
        val toggle = remember(item, preferences) { SectionToggle(item, preferences, hidden) }
        // Shows "Add section" while the name is hidden, and "Remove section" otherwise.
        TvAction(if (item in hidden.value) "Add section" else "Remove section", action = toggle)
        // Keyed by index, so a row that moves to a new position gets an action bound to its new
        // index.
        val up = remember(index, preferences) { MoveUpAction(index, preferences, order) }
        TvAction("Move up", action = up)
        val down = remember(index, preferences) { MoveDownAction(index, preferences, order) }
        TvAction("Move down", action = down)
    }
}
