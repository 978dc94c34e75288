package com.lanrovex.trackdrop.ui

import com.lanrovex.trackdrop.core.model.TrackDropPlaylist

/**
 * Per-item content-type lambda for the same picker. Looks up [items]
 * by index and delegates to the captured [contentType] function.
 */
private class PlaylistItemContentTypeLambda(
    private val contentType: (TrackDropPlaylist) -> Any?,
    private val items: List<TrackDropPlaylist>,
) : (Int) -> Any? {
    /**
     * Index must be valid for items; an out-of-range index throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
