/*
 * Adapts a per-item key function to an index-based lookup by reading items[index].
 */
package com.lanrovex.trackdrop.ui

class TvPodcastsItemKey2(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
