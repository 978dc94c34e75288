/*
 * Turns an index into the key of items[index] via key.
 */
package com.lanrovex.trackdrop.ui

class TvRadioItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
