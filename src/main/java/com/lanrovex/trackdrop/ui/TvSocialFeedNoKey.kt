/*
 * A key function that ignores its argument and always returns null.
 */
package com.lanrovex.trackdrop.ui

object TvSocialFeedNoKey : (Any?) -> Nothing? {
    override fun invoke(value: Any?): Nothing? = null
}
