/*
 * Key function that returns null for every item and ignores its value.
 */
package com.lanrovex.trackdrop.ui

object TvPodcastsNullKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?) = null
}
