package com.lanrovex.trackdrop.ui

import com.lanrovex.trackdrop.core.model.TrackDropPlaylist

/**
 * Item-key lambda for the playlist picker. Looks up [items]
 * by index and delegates to the captured [key] function.
 */
private class PlaylistItemKeyLambda(
    private val key: (Any) -> Any,
    private val items: List<TrackDropPlaylist>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException, so both must describe one list.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
