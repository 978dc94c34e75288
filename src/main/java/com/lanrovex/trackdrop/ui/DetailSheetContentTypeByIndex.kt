/*
 * Turns a per-song content-type function into an index-based one by looking up the song in the
 * captured list.
 */
package com.lanrovex.trackdrop.ui

import com.lanrovex.trackdrop.core.model.AppleMusicSong

private class DetailSheetContentTypeByIndex(
    private val contentType: (AppleMusicSong) -> Any?,
    private val items: List<AppleMusicSong>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
