/*
 * Room row for one cached song; keying on scope plus appleMusicId keeps each song id once per
 * scope, and position keeps the list order.
 */
package com.lanrovex.trackdrop.core.storage

import androidx.room.Entity

@Entity(tableName = "cached_songs", primaryKeys = ["scope", "appleMusicId"])
data class CachedSongEntity(
    val scope: String,
    val appleMusicId: String,
    val position: Int,
    val title: String,
    val artist: String,
    val album: String?,
    val artworkUrl: String?,
    val durationMs: Int?,
    val isrc: String?,
    val cachedAt: Long,
)
