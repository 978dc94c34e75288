/*
 * Content-type function returning null for any item, whatever its type.
 */
package com.lanrovex.trackdrop.ui

private object RailDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
