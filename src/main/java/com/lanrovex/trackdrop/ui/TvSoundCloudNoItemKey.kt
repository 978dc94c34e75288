/*
 * A content-type function that returns null for every track.
 */
package com.lanrovex.trackdrop.ui

import com.lanrovex.trackdrop.soundcloud.SoundCloudTrack

private object TvSoundCloudNoItemKey : (SoundCloudTrack) -> Any? {
    override fun invoke(item: SoundCloudTrack): Any? = null
}
