/*
 * Content-type function that returns null for every item it receives.
 */
package com.lanrovex.trackdrop.ui

private object TvAgentNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
