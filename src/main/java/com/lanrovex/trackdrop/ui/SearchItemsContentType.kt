/*
 * Turns a per-item content-type function into a lookup by index over the given items.
 */
package com.lanrovex.trackdrop.ui

private class SearchItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
