/*
 * Turns an index into the content type of items[index] via contentType.
 */
package com.lanrovex.trackdrop.ui

class TvRadioItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
