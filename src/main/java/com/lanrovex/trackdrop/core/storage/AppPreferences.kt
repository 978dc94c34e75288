/*
 * Keeps whether the terms were accepted, in the private trackdrop.preferences file.
 */
package com.lanrovex.trackdrop.core.storage

import android.content.Context

/**
 * Plain app settings kept in SharedPreferences.
 */
class AppPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("trackdrop.preferences", Context.MODE_PRIVATE)

    /**
     * False until set; writes go through apply, so they are saved in the background.
     */
    var termsAccepted: Boolean
        get() = prefs.getBoolean(TERMS_ACCEPTED, false)
        set(value) = prefs.edit().putBoolean(TERMS_ACCEPTED, value).apply()

    private companion object {
        const val TERMS_ACCEPTED = "terms_accepted"
    }
}
