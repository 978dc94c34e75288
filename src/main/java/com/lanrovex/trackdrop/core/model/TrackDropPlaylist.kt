/*
 * A playlist with its songs; artworkUrl may be null without artwork.
 */
package com.lanrovex.trackdrop.core.model

data class TrackDropPlaylist(
    val id: String,
    val name: String,
    val songs: List<AppleMusicSong>,
    val artworkUrl: String?,
)
