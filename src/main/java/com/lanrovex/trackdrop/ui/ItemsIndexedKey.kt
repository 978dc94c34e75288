/*
 * Turns an index-and-item key function into an index-only one by looking up the item.
 */
package com.lanrovex.trackdrop.ui

private class ItemsIndexedKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
