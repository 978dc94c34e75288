package com.lanrovex.trackdrop.ui

// maps a lazy list index to the key of the item at that index
private class RailKeyByIndex<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    /**
     * Keys must be unique within items; Compose rejects duplicate lazy list keys.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
