/*
 * Content-type function that returns null for every item, whatever its value.
 */
package com.lanrovex.trackdrop.ui

object TvMessagesNullContentType : (Any?) -> Nothing? {
    override fun invoke(value: Any?) = null
}
