/*
 * Moves the section at a fixed index one place down and saves the new comma-joined order.
 */
package com.lanrovex.trackdrop.ui

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

private class MoveDownAction(
    private val index: Int,
    private val preferences: SharedPreferences,
    private val order: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        // The last index has no neighbour below, so nothing changes and nothing is written.
        if (index < order.value.lastIndex) {
            val items = order.value.toMutableList()
            // Example: index 0 in [a,b,c] removes a and reinserts it at 1, giving [b,a,c].
            items.add(index + 1, items.removeAt(index))
            order.value = items
            preferences.edit().putString("order.v2", order.value.joinToString(",")).apply()
        }
    }
}
