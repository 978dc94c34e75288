/*
 * A content-type function that returns null for every item, whatever it is.
 */
package com.lanrovex.trackdrop.ui

private object SearchItemsNullContentType : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
