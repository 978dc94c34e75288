/*
 * Turns a per-item key function into a lookup by index over the given items.
 */
package com.lanrovex.trackdrop.ui

private class SearchItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
