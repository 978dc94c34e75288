/*
 * Reads and rewrites the cached song list and playlist lists for one scope. Each replace method
 * runs as a single transaction. It deletes everything under the scope, then inserts fresh rows
 * numbered by list index, so reads ordered by position return the list in the order it was passed
 * in.
 */
package com.lanrovex.trackdrop.core.storage

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.lanrovex.trackdrop.core.model.AppleMusicSong
import com.lanrovex.trackdrop.core.model.TrackDropPlaylist

@Dao
abstract class TrackDropCacheDao {
    @Query("SELECT * FROM cached_playlists WHERE accountScope = :scope ORDER BY position")
    abstract suspend fun playlistHeaders(scope: String): List<CachedPlaylistEntity>
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertPlaylistHeaders(items: List<CachedPlaylistEntity>)
    @Query("DELETE FROM cached_playlists WHERE accountScope = :scope")
    abstract suspend fun deletePlaylistHeaders(scope: String)
    @Query("SELECT * FROM cached_playlist_songs WHERE accountScope = :scope AND playlistId = :playlistId ORDER BY position")
    abstract suspend fun playlistSongs(scope: String, playlistId: String): List<CachedPlaylistSongEntity>
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertPlaylistSongs(items: List<CachedPlaylistSongEntity>)
    @Query("DELETE FROM cached_playlist_songs WHERE accountScope = :scope")
    abstract suspend fun deletePlaylistSongs(scope: String)
    @Transaction
    open suspend fun replacePlaylists(scope: String, playlists: List<TrackDropPlaylist>) {
        // Deleting first removes rows past the new list's length, which REPLACE alone would leave
        // behind. All headers share one timestamp.
        deletePlaylistHeaders(scope); deletePlaylistSongs(scope); val now = System.currentTimeMillis()
        insertPlaylistHeaders(playlists.mapIndexed { i, p -> CachedPlaylistEntity(scope, p.id, i, p.name, p.artworkUrl, now) })
        // Song positions restart at 0 in each playlist. For example, two playlists of three songs
        // both use positions 0..2, and playlistId tells them apart.
        insertPlaylistSongs(playlists.flatMap { p -> p.songs.mapIndexed { i, s -> CachedPlaylistSongEntity(scope, p.id, s.id, i, s.title, s.artist, s.album, s.artworkUrl, s.durationMs, s.isrc) } })
    }
    @Query("SELECT * FROM cached_songs WHERE scope = :scope ORDER BY position")
    abstract suspend fun songs(scope: String): List<CachedSongEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertSongs(items: List<CachedSongEntity>)

    @Query("DELETE FROM cached_songs WHERE scope = :scope")
    abstract suspend fun deleteSongs(scope: String)

    @Transaction
    open suspend fun replaceSongs(scope: String, songs: List<AppleMusicSong>) {
        deleteSongs(scope)
        val now = System.currentTimeMillis()
        // Each list index becomes the stored position, so the first song is at position 0.
        insertSongs(songs.mapIndexed { index, song -> song.cached(scope, index, now) })
    }
}
