/*
 * Implements the cache DAO on a Room database for three tables: cached songs, cached playlist
 * headers and cached playlist songs. Three insert adapters write rows with INSERT OR REPLACE, and
 * matching query and delete methods read or clear rows filtered by a scope string, with reads
 * ordered by position. Every database call goes through Room's suspending helpers, so the methods
 * must be called from coroutines. The two replace methods run the superclass implementation inside
 * one transaction, so the work it does through this database commits or rolls back as a unit. In
 * each bind method, the statement indexes must follow the column order written in its INSERT text.
 */
package com.lanrovex.trackdrop.core.storage

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.lanrovex.trackdrop.core.model.AppleMusicSong
import com.lanrovex.trackdrop.core.model.TrackDropPlaylist
import kotlin.reflect.KClass

@Suppress(names = ["UNCHECKED_CAST", "UNUSED_ANONYMOUS_PARAMETER"])
public class TrackDropCacheDao_Impl(
    __db: RoomDatabase,
) : TrackDropCacheDao() {
    /**
     * The database that every method in this class runs against; it is assigned once in init and
     * never reassigned.
     */
    private val __db: RoomDatabase

    /**
     * Built once in init and reused by every insertSongs call, so each row binds against the same
     * INSERT text.
     */
    private val __insertAdapterOfCachedSongEntity: EntityInsertAdapter<CachedSongEntity>

    private val __insertAdapterOfCachedPlaylistEntity: EntityInsertAdapter<CachedPlaylistEntity>

    private val __insertAdapterOfCachedPlaylistSongEntity: EntityInsertAdapter<CachedPlaylistSongEntity>

    init {
        this.__db = __db
        // Bind indexes 1 to 10 follow the column list in createQuery. The nullable fields album,
        // artworkUrl, durationMs and isrc bind SQL NULL when absent instead of text.
        this.__insertAdapterOfCachedSongEntity = object : EntityInsertAdapter<CachedSongEntity>() {
            // With OR REPLACE, a row that clashes with an existing key replaces the old row
            // instead of aborting the insert. Which columns form that key is set by the entity
            // declaration, not by this text.
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `cached_songs` (`scope`,`appleMusicId`,`position`,`title`,`artist`,`album`,`artworkUrl`,`durationMs`,`isrc`,`cachedAt`) VALUES (?,?,?,?,?,?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: CachedSongEntity) {
                statement.bindText(1, entity.scope)
                statement.bindText(2, entity.appleMusicId)
                // SQLite integers bind as 64-bit values, so the Int position is widened with
                // toLong. The query methods narrow it back with toInt.
                statement.bindLong(3, entity.position.toLong())
                statement.bindText(4, entity.title)
                statement.bindText(5, entity.artist)
                val _tmpAlbum: String? = entity.album
                if (_tmpAlbum == null) {
                    statement.bindNull(6)
                } else {
                    statement.bindText(6, _tmpAlbum)
                }
                val _tmpArtworkUrl: String? = entity.artworkUrl
                if (_tmpArtworkUrl == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindText(7, _tmpArtworkUrl)
                }
                val _tmpDurationMs: Int? = entity.durationMs
                if (_tmpDurationMs == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindLong(8, _tmpDurationMs.toLong())
                }
                val _tmpIsrc: String? = entity.isrc
                if (_tmpIsrc == null) {
                    statement.bindNull(9)
                } else {
                    statement.bindText(9, _tmpIsrc)
                }
                // cachedAt is already a Long and binds unchanged. The playlist-song adapter has no
                // matching column.
                statement.bindLong(10, entity.cachedAt)
            }
        }
        this.__insertAdapterOfCachedPlaylistEntity = object : EntityInsertAdapter<CachedPlaylistEntity>() {
            // Six placeholders are used here. The scope column in this table is named
            // accountScope, not scope as in cached_songs.
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `cached_playlists` (`accountScope`,`playlistId`,`position`,`name`,`artworkUrl`,`cachedAt`) VALUES (?,?,?,?,?,?)"

            protected override fun bind(statement: SQLiteStatement, entity: CachedPlaylistEntity) {
                statement.bindText(1, entity.accountScope)
                statement.bindText(2, entity.playlistId)
                statement.bindLong(3, entity.position.toLong())
                statement.bindText(4, entity.name)
                val _tmpArtworkUrl: String? = entity.artworkUrl
                if (_tmpArtworkUrl == null) {
                    statement.bindNull(5)
                } else {
                    statement.bindText(5, _tmpArtworkUrl)
                }
                statement.bindLong(6, entity.cachedAt)
            }
        }
        this.__insertAdapterOfCachedPlaylistSongEntity = object : EntityInsertAdapter<CachedPlaylistSongEntity>() {
            // This table has ten columns and no cachedAt. It carries both accountScope and
            // playlistId, so playlistSongs can select the songs of a single playlist.
            protected override fun createQuery(): String = "INSERT OR REPLACE INTO `cached_playlist_songs` (`accountScope`,`playlistId`,`appleMusicId`,`position`,`title`,`artist`,`album`,`artworkUrl`,`durationMs`,`isrc`) VALUES (?,?,?,?,?,?,?,?,?,?)"

            // appleMusicId takes index 3, so each later field sits one index higher than in the
            // song adapter. For example, album is bound at 7 here but at 6 there.
            protected override fun bind(statement: SQLiteStatement, entity: CachedPlaylistSongEntity) {
                statement.bindText(1, entity.accountScope)
                statement.bindText(2, entity.playlistId)
                statement.bindText(3, entity.appleMusicId)
                statement.bindLong(4, entity.position.toLong())
                statement.bindText(5, entity.title)
                statement.bindText(6, entity.artist)
                val _tmpAlbum: String? = entity.album
                if (_tmpAlbum == null) {
                    statement.bindNull(7)
                } else {
                    statement.bindText(7, _tmpAlbum)
                }
                val _tmpArtworkUrl: String? = entity.artworkUrl
                if (_tmpArtworkUrl == null) {
                    statement.bindNull(8)
                } else {
                    statement.bindText(8, _tmpArtworkUrl)
                }
                val _tmpDurationMs: Int? = entity.durationMs
                if (_tmpDurationMs == null) {
                    statement.bindNull(9)
                } else {
                    statement.bindLong(9, _tmpDurationMs.toLong())
                }
                val _tmpIsrc: String? = entity.isrc
                if (_tmpIsrc == null) {
                    statement.bindNull(10)
                } else {
                    statement.bindText(10, _tmpIsrc)
                }
            }
        }
    }

    /**
     * The flags are isReadOnly false and inTransaction true. The whole list is therefore written
     * in one transaction, and a failure partway through leaves none of its rows. An empty list
     * writes nothing.
     */
    public override suspend fun insertSongs(items: List<CachedSongEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfCachedSongEntity.insert(_connection, items)
    }

    public override suspend fun insertPlaylistHeaders(items: List<CachedPlaylistEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfCachedPlaylistEntity.insert(_connection, items)
    }

    public override suspend fun insertPlaylistSongs(items: List<CachedPlaylistSongEntity>): Unit = performSuspending(__db, false, true) { _connection ->
        __insertAdapterOfCachedPlaylistSongEntity.insert(_connection, items)
    }

    /**
     * performInTransactionSuspending wraps the superclass body in one transaction. Its deletes and
     * inserts through this database are seen together or not at all.
     */
    public override suspend fun replaceSongs(scope: String, songs: List<AppleMusicSong>): Unit = performInTransactionSuspending(__db) {
        super@TrackDropCacheDao_Impl.replaceSongs(scope, songs)
    }

    /**
     * Works the same way as replaceSongs, wrapping the superclass playlist replacement in a single
     * transaction.
     */
    public override suspend fun replacePlaylists(scope: String, playlists: List<TrackDropPlaylist>): Unit = performInTransactionSuspending(__db) {
        super@TrackDropCacheDao_Impl.replacePlaylists(scope, playlists)
    }

    public override suspend fun songs(scope: String): List<CachedSongEntity> {
        // ORDER BY position returns rows in their stored position order. Rows that share a
        // position come back in no fixed order.
        val _sql: String = "SELECT * FROM cached_songs WHERE scope = ? ORDER BY position"
        // The flags are read-only true and no explicit transaction, which suits a single SELECT.
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, scope)
                // With SELECT *, the columns follow the table layout, so each index is looked up
                // by name. The lookup throws if a named column is missing from the result.
                val _columnIndexOfScope: Int = getColumnIndexOrThrow(_stmt, "scope")
                val _columnIndexOfAppleMusicId: Int = getColumnIndexOrThrow(_stmt, "appleMusicId")
                val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
                val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
                val _columnIndexOfArtworkUrl: Int = getColumnIndexOrThrow(_stmt, "artworkUrl")
                val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
                val _columnIndexOfIsrc: Int = getColumnIndexOrThrow(_stmt, "isrc")
                val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
                val _result: MutableList<CachedSongEntity> = mutableListOf()
                // step returns false after the last row, so a scope with no rows yields an empty
                // list rather than null.
                while (_stmt.step()) {
                    val _item: CachedSongEntity
                    // Each nullable column is tested with isNull before it is read, so SQL NULL
                    // maps to Kotlin null. position and durationMs are read as Long and narrowed
                    // with toInt, which keeps only the low 32 bits. For example, 3000000000 would
                    // become -1294967296.
                    _item = CachedSongEntity(
                        scope = _stmt.getText(_columnIndexOfScope),
                        appleMusicId = _stmt.getText(_columnIndexOfAppleMusicId),
                        position = _stmt.getLong(_columnIndexOfPosition).toInt(),
                        title = _stmt.getText(_columnIndexOfTitle),
                        artist = _stmt.getText(_columnIndexOfArtist),
                        album = if (_stmt.isNull(_columnIndexOfAlbum)) null else _stmt.getText(_columnIndexOfAlbum),
                        artworkUrl = if (_stmt.isNull(_columnIndexOfArtworkUrl)) null else _stmt.getText(_columnIndexOfArtworkUrl),
                        durationMs = if (_stmt.isNull(_columnIndexOfDurationMs)) null else _stmt.getLong(_columnIndexOfDurationMs).toInt(),
                        isrc = if (_stmt.isNull(_columnIndexOfIsrc)) null else _stmt.getText(_columnIndexOfIsrc),
                        cachedAt = _stmt.getLong(_columnIndexOfCachedAt),
                    )
                    _result.add(_item)
                }
                _result
            } finally {
                // The statement is closed in finally, so it is released even when a column lookup,
                // bind or step throws.
                _stmt.close()
            }
        }
    }

    /**
     * Reads the playlist headers of one account scope in position order. It follows the same
     * lookup, loop and close pattern as songs.
     */
    public override suspend fun playlistHeaders(scope: String): List<CachedPlaylistEntity> {
        val _sql: String = "SELECT * FROM cached_playlists WHERE accountScope = ? ORDER BY position"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, scope)
                val _columnIndexOfAccountScope: Int = getColumnIndexOrThrow(_stmt, "accountScope")
                val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_stmt, "playlistId")
                val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
                val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
                val _columnIndexOfArtworkUrl: Int = getColumnIndexOrThrow(_stmt, "artworkUrl")
                val _columnIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
                val _result: MutableList<CachedPlaylistEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: CachedPlaylistEntity
                    _item = CachedPlaylistEntity(
                        accountScope = _stmt.getText(_columnIndexOfAccountScope),
                        playlistId = _stmt.getText(_columnIndexOfPlaylistId),
                        position = _stmt.getLong(_columnIndexOfPosition).toInt(),
                        name = _stmt.getText(_columnIndexOfName),
                        artworkUrl = if (_stmt.isNull(_columnIndexOfArtworkUrl)) null else _stmt.getText(_columnIndexOfArtworkUrl),
                        cachedAt = _stmt.getLong(_columnIndexOfCachedAt),
                    )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Narrows the result to one playlist in one scope. Both arguments must match for a row to be
     * returned.
     */
    public override suspend fun playlistSongs(scope: String, playlistId: String): List<CachedPlaylistSongEntity> {
        val _sql: String = "SELECT * FROM cached_playlist_songs WHERE accountScope = ? AND playlistId = ? ORDER BY position"
        return performSuspending(__db, true, false) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, scope)
                // The second placeholder, which follows accountScope in the WHERE clause, binds
                // playlistId.
                _argIndex = 2
                _stmt.bindText(_argIndex, playlistId)
                val _columnIndexOfAccountScope: Int = getColumnIndexOrThrow(_stmt, "accountScope")
                val _columnIndexOfPlaylistId: Int = getColumnIndexOrThrow(_stmt, "playlistId")
                val _columnIndexOfAppleMusicId: Int = getColumnIndexOrThrow(_stmt, "appleMusicId")
                val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
                val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
                val _columnIndexOfArtist: Int = getColumnIndexOrThrow(_stmt, "artist")
                val _columnIndexOfAlbum: Int = getColumnIndexOrThrow(_stmt, "album")
                val _columnIndexOfArtworkUrl: Int = getColumnIndexOrThrow(_stmt, "artworkUrl")
                val _columnIndexOfDurationMs: Int = getColumnIndexOrThrow(_stmt, "durationMs")
                val _columnIndexOfIsrc: Int = getColumnIndexOrThrow(_stmt, "isrc")
                val _result: MutableList<CachedPlaylistSongEntity> = mutableListOf()
                while (_stmt.step()) {
                    val _item: CachedPlaylistSongEntity
                    // Unlike CachedSongEntity, this entity has no cachedAt field, so no such
                    // column is looked up or read.
                    _item = CachedPlaylistSongEntity(
                        accountScope = _stmt.getText(_columnIndexOfAccountScope),
                        playlistId = _stmt.getText(_columnIndexOfPlaylistId),
                        appleMusicId = _stmt.getText(_columnIndexOfAppleMusicId),
                        position = _stmt.getLong(_columnIndexOfPosition).toInt(),
                        title = _stmt.getText(_columnIndexOfTitle),
                        artist = _stmt.getText(_columnIndexOfArtist),
                        album = if (_stmt.isNull(_columnIndexOfAlbum)) null else _stmt.getText(_columnIndexOfAlbum),
                        artworkUrl = if (_stmt.isNull(_columnIndexOfArtworkUrl)) null else _stmt.getText(_columnIndexOfArtworkUrl),
                        durationMs = if (_stmt.isNull(_columnIndexOfDurationMs)) null else _stmt.getLong(_columnIndexOfDurationMs).toInt(),
                        isrc = if (_stmt.isNull(_columnIndexOfIsrc)) null else _stmt.getText(_columnIndexOfIsrc),
                    )
                    _result.add(_item)
                }
                _result
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * A DELETE returns no rows, so step is called once to run it. A scope with no matching rows
     * deletes nothing and does not throw.
     */
    public override suspend fun deleteSongs(scope: String): Unit {
        val _sql: String = "DELETE FROM cached_songs WHERE scope = ?"
        // This is a write, so isReadOnly is false and the delete runs in its own transaction.
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, scope)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Clears the playlist headers of one account scope. It does not touch cached_playlist_songs,
     * so those rows need deletePlaylistSongs.
     */
    public override suspend fun deletePlaylistHeaders(scope: String): Unit {
        val _sql: String = "DELETE FROM cached_playlists WHERE accountScope = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, scope)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * The filter is on accountScope only, so this removes the cached songs of every playlist in
     * the scope, not of a single playlist.
     */
    public override suspend fun deletePlaylistSongs(scope: String): Unit {
        val _sql: String = "DELETE FROM cached_playlist_songs WHERE accountScope = ?"
        return performSuspending(__db, false, true) { _connection ->
            val _stmt: SQLiteStatement = _connection.prepare(_sql)
            try {
                var _argIndex: Int = 1
                _stmt.bindText(_argIndex, scope)
                _stmt.step()
            } finally {
                _stmt.close()
            }
        }
    }

    /**
     * Returns an empty list because every column binds as text or integer directly, with no type
     * converter involved.
     */
    public companion object {
        public fun getRequiredConverters(): List<KClass<*>> = emptyList()
    }
}
