/*
 * Content-type function that returns null for any item it is given.
 */
package com.lanrovex.trackdrop.ui

private object DetailSheetDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
