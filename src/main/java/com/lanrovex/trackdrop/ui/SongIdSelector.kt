/*
 * Maps a song to its id, with nothing else changed.
 */
package com.lanrovex.trackdrop.ui

import com.lanrovex.trackdrop.core.model.AppleMusicSong

private object SongIdSelector : (AppleMusicSong) -> String {
    override fun invoke(song: AppleMusicSong): String = song.id
}
