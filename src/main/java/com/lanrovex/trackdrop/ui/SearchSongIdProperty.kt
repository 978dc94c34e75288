/*
 * A function object that maps an AppleMusicSong to its id string.
 */
package com.lanrovex.trackdrop.ui

import com.lanrovex.trackdrop.core.model.AppleMusicSong

private object SearchSongIdProperty : (AppleMusicSong) -> String {
    override fun invoke(song: AppleMusicSong) = song.id
}
