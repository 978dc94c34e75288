/*
 * Moves the section at a fixed index one place up and saves the new comma-joined order.
 */
package com.lanrovex.trackdrop.ui

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

private class MoveUpAction(
    private val index: Int,
    private val preferences: SharedPreferences,
    private val order: MutableState<List<String>>
) : () -> Unit {
    override fun invoke() {
        // Index 0 is already first, so nothing changes and nothing is written.
        if (index > 0) {
            val items = order.value.toMutableList()
            // Example: index 2 in [a,b,c] removes c and inserts it at 1, giving [a,c,b].
            items.add(index - 1, items.removeAt(index))
            order.value = items
            preferences.edit().putString("order.v2", order.value.joinToString(",")).apply()
        }
    }
}
