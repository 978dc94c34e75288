/*
 * Returns null for every index; reading the item first makes an out-of-range index throw.
 */
package com.lanrovex.trackdrop.ui

private class ItemsIndexedNoKey(
    private val items: List<String>
) : (Int) -> Any? {
    // Items have no content type.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
