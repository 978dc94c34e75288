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

@Database(
        entities =
                [
                        CachedSongEntity::class,
                        CachedPlaylistEntity::class,
                        CachedPlaylistSongEntity::class,
                ],
        version = 2,
        exportSchema = false,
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
