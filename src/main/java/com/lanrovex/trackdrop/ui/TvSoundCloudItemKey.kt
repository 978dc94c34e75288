/*
 * Maps a lazy-list index to its track's key; an index outside items throws.
 */
package com.lanrovex.trackdrop.ui

import com.lanrovex.trackdrop.soundcloud.SoundCloudTrack

private class TvSoundCloudItemKey(private val key: (SoundCloudTrack) -> Any, private val items: List<SoundCloudTrack>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
