/*
 * Room row for one cached song; keying on scope plus position keeps each scope an ordered list
 * with one song per slot.
 */
package com.lanrovex.trackdrop.core.storage

import androidx.room.Entity

@Entity(tableName = "song_cache", primaryKeys = ["scope", "position"])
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
