/*
 * Maps a lazy-list index to its track's content type by looking the track up in items.
 */
package com.lanrovex.trackdrop.ui

import com.lanrovex.trackdrop.soundcloud.SoundCloudTrack

private class TvSoundCloudItemContentType(private val contentType: (SoundCloudTrack) -> Any?, private val items: List<SoundCloudTrack>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
