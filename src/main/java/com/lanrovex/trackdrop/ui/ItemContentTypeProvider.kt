/*
 * Turns a per-item content-type function into a lookup by index into a fixed list.
 */
package com.lanrovex.trackdrop.ui

private class ItemContentTypeProvider<T>(
    private val items: List<T>,
    private val contentType: (T) -> Any?,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
