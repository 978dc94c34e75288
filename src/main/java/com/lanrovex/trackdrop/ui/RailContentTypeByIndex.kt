/*
 * Looks up the item at an index and returns that item's content type.
 */
package com.lanrovex.trackdrop.ui

private class RailContentTypeByIndex<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
