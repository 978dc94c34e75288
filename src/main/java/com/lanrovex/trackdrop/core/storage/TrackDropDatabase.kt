/*
 * Declares the Room database over the three cache tables and builds it on the application context,
 * so no caller's Activity is held. The builder adds no migrations, so Room cannot open a file from
 * an older schema version.
 */
package com.lanrovex.trackdrop.core.storage

import android.content.Context
import androidx.room.Database
import androidx.room.Room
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

    companion object {
        fun create(context: Context): TrackDropDatabase =
                Room.databaseBuilder(
                        context.applicationContext,
                        TrackDropDatabase::class.java,
                        "trackdrop-cache.db",
                )
                        .build()
    }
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
internal fun AppleMusicSong.cached(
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
