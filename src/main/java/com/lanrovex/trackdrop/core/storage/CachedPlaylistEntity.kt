package com.lanrovex.trackdrop.core.storage

import androidx.room.Entity

/**
 * Room row for one cached TrackDrop playlist header, in the account's list order.
 */
@Entity(tableName = "cached_playlists", primaryKeys = ["accountScope", "playlistId"])
data class CachedPlaylistEntity(
    val accountScope: String,
    val playlistId: String,
    val position: Int,
    val name: String,
    val artworkUrl: String?,
    val cachedAt: Long,
)
