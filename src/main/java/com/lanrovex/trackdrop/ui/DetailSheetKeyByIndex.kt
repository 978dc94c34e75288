package com.lanrovex.trackdrop.ui

import com.lanrovex.trackdrop.core.model.AppleMusicSong

// maps a lazy list index to the key of the song at that index
private class DetailSheetKeyByIndex(
    private val key: (AppleMusicSong) -> Any,
    private val items: List<AppleMusicSong>,
) : (Int) -> Any {
    /**
     * The index comes from the lazy list, so items must hold at least its item count.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
