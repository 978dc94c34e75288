/*
 * Key function that returns a song's id, typed as Any.
 */
package com.lanrovex.trackdrop.ui

import com.lanrovex.trackdrop.core.model.AppleMusicSong

private object SongIdKey : (AppleMusicSong) -> Any {
    override fun invoke(song: AppleMusicSong): Any = song.id
}
