/*
 * Adapts a per-item content-type function to the index-based lookup a lazy list uses.
 */
package com.lanrovex.trackdrop.ui

class TvMessagesItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
