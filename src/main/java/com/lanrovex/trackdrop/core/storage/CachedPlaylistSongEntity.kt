package com.lanrovex.trackdrop.core.storage

import androidx.room.Entity

/**
 * Room row for one song of a cached playlist, at its position in that playlist.
 */
@Entity(tableName = "cached_playlist_songs", primaryKeys = ["accountScope", "playlistId", "appleMusicId"])
data class CachedPlaylistSongEntity(
    val accountScope: String,
    val playlistId: String,
    val appleMusicId: String,
    val position: Int,
    val title: String,
    val artist: String,
    val album: String?,
    val artworkUrl: String?,
    val durationMs: Int?,
    val isrc: String?,
)
