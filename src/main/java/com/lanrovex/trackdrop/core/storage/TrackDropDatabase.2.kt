package com.lanrovex.trackdrop.core.storage

import androidx.room.Database
import androidx.room.RoomDatabase
import com.lanrovex.trackdrop.core.model.AppleMusicSong

/**
 * Changing any entity's columns without raising version fails schema validation on open, because
 * the stored tables are checked against these entities.
 */
@Database(
    entities = [
        CachedSongEntity::class,
        CachedPlaylistEntity::class,
        CachedPlaylistSongEntity::class,
    ],
    version = 1,
    exportSchema = true,
)
abstract class TrackDropDatabase : RoomDatabase() {
    abstract fun cacheDao(): TrackDropCacheDao
}

fun CachedSongEntity.song(): AppleMusicSong =
    AppleMusicSong(
        id = appleMusicId,
        title = title,
        artist = artist,
        album = album,
        artworkUrl = artworkUrl,
        durationMs = durationMs,
        isrc = isrc,
    )

fun CachedPlaylistSongEntity.song(): AppleMusicSong =
    AppleMusicSong(
        id = appleMusicId,
        title = title,
        artist = artist,
        album = album,
        artworkUrl = artworkUrl,
        durationMs = durationMs,
        isrc = isrc,
    )

/**
 * Rows are keyed by scope plus appleMusicId, so each song id occupies at most one row per scope.
 */
private fun AppleMusicSong.cached(
    scope: String,
    position: Int,
    cachedAt: Long,
): CachedSongEntity =
    CachedSongEntity(
        scope = scope,
        appleMusicId = id,
        position = position,
        title = title,
        artist = artist,
        album = album,
        artworkUrl = artworkUrl,
        durationMs = durationMs,
        isrc = isrc,
        cachedAt = cachedAt,
    )
