/*
 * Flips one section name in or out of the shared hidden set, then saves its visibility flag.
 */
package com.lanrovex.trackdrop.ui

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState

private class SectionToggle(
    private val name: String,
    private val preferences: SharedPreferences,
    private val hidden: MutableState<Set<String>>
) : () -> Unit {
    override fun invoke() {
        hidden.value = if (name in hidden.value) hidden.value - name else hidden.value + name
        // Runs after the state update, so the saved flag is true exactly when the name just left
        // the hidden set.
        preferences.edit().putBoolean("visible.$name", name !in hidden.value).apply()
    }
}
