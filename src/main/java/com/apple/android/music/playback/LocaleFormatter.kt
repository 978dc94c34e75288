/*
 * Joins the parts in order, so "en", "_", "US" gives "en_US".
 */
package com.apple.android.music.playback

object LocaleFormatter {
    fun join(language: String, separator: String, country: String): String = language + separator + country
}
