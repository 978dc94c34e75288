package com.lanrovex.trackdrop.core.storage

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import javax.`annotation`.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TrackDropDatabase_Impl : TrackDropDatabase() {
  private val _trackDropCacheDao: Lazy<TrackDropCacheDao> = lazy {
    TrackDropCacheDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "445e08b370f65611d8cbcbc4948e4639", "de266361104bf4d9b13f796081b72a37") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_songs` (`scope` TEXT NOT NULL, `appleMusicId` TEXT NOT NULL, `position` INTEGER NOT NULL, `title` TEXT NOT NULL, `artist` TEXT NOT NULL, `album` TEXT, `artworkUrl` TEXT, `durationMs` INTEGER, `isrc` TEXT, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`scope`, `appleMusicId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_playlists` (`accountScope` TEXT NOT NULL, `playlistId` TEXT NOT NULL, `position` INTEGER NOT NULL, `name` TEXT NOT NULL, `artworkUrl` TEXT, `cachedAt` INTEGER NOT NULL, PRIMARY KEY(`accountScope`, `playlistId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS `cached_playlist_songs` (`accountScope` TEXT NOT NULL, `playlistId` TEXT NOT NULL, `appleMusicId` TEXT NOT NULL, `position` INTEGER NOT NULL, `title` TEXT NOT NULL, `artist` TEXT NOT NULL, `album` TEXT, `artworkUrl` TEXT, `durationMs` INTEGER, `isrc` TEXT, PRIMARY KEY(`accountScope`, `playlistId`, `appleMusicId`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '445e08b370f65611d8cbcbc4948e4639')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `cached_songs`")
        connection.execSQL("DROP TABLE IF EXISTS `cached_playlists`")
        connection.execSQL("DROP TABLE IF EXISTS `cached_playlist_songs`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        val _columnsCachedSongs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCachedSongs.put("scope", TableInfo.Column("scope", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedSongs.put("appleMusicId", TableInfo.Column("appleMusicId", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedSongs.put("position", TableInfo.Column("position", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedSongs.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedSongs.put("artist", TableInfo.Column("artist", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedSongs.put("album", TableInfo.Column("album", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedSongs.put("artworkUrl", TableInfo.Column("artworkUrl", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedSongs.put("durationMs", TableInfo.Column("durationMs", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedSongs.put("isrc", TableInfo.Column("isrc", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedSongs.put("cachedAt", TableInfo.Column("cachedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCachedSongs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedSongs: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCachedSongs: TableInfo = TableInfo("cached_songs", _columnsCachedSongs,
            _foreignKeysCachedSongs, _indicesCachedSongs)
        val _existingCachedSongs: TableInfo = TableInfo.read(connection, "cached_songs")
        if (!_infoCachedSongs.equals(_existingCachedSongs)) {
          return ValidationResult(false, """
              |cached_songs(com.lanrovex.trackdrop.core.storage.CachedSongEntity).
              | Expected:
              |""".trimMargin() + _infoCachedSongs + """
              |
              | Found:
              |""".trimMargin() + _existingCachedSongs)
        }
        val _columnsCachedPlaylists: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCachedPlaylists.put("accountScope", TableInfo.Column("accountScope", "TEXT", true,
            1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedPlaylists.put("playlistId", TableInfo.Column("playlistId", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedPlaylists.put("position", TableInfo.Column("position", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedPlaylists.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedPlaylists.put("artworkUrl", TableInfo.Column("artworkUrl", "TEXT", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedPlaylists.put("cachedAt", TableInfo.Column("cachedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCachedPlaylists: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedPlaylists: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCachedPlaylists: TableInfo = TableInfo("cached_playlists", _columnsCachedPlaylists,
            _foreignKeysCachedPlaylists, _indicesCachedPlaylists)
        val _existingCachedPlaylists: TableInfo = TableInfo.read(connection, "cached_playlists")
        if (!_infoCachedPlaylists.equals(_existingCachedPlaylists)) {
          return ValidationResult(false, """
              |cached_playlists(com.lanrovex.trackdrop.core.storage.CachedPlaylistEntity).
              | Expected:
              |""".trimMargin() + _infoCachedPlaylists + """
              |
              | Found:
              |""".trimMargin() + _existingCachedPlaylists)
        }
        val _columnsCachedPlaylistSongs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCachedPlaylistSongs.put("accountScope", TableInfo.Column("accountScope", "TEXT",
            true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedPlaylistSongs.put("playlistId", TableInfo.Column("playlistId", "TEXT", true, 2,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedPlaylistSongs.put("appleMusicId", TableInfo.Column("appleMusicId", "TEXT",
            true, 3, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedPlaylistSongs.put("position", TableInfo.Column("position", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedPlaylistSongs.put("title", TableInfo.Column("title", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedPlaylistSongs.put("artist", TableInfo.Column("artist", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedPlaylistSongs.put("album", TableInfo.Column("album", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedPlaylistSongs.put("artworkUrl", TableInfo.Column("artworkUrl", "TEXT", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedPlaylistSongs.put("durationMs", TableInfo.Column("durationMs", "INTEGER",
            false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCachedPlaylistSongs.put("isrc", TableInfo.Column("isrc", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCachedPlaylistSongs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCachedPlaylistSongs: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCachedPlaylistSongs: TableInfo = TableInfo("cached_playlist_songs",
            _columnsCachedPlaylistSongs, _foreignKeysCachedPlaylistSongs,
            _indicesCachedPlaylistSongs)
        val _existingCachedPlaylistSongs: TableInfo = TableInfo.read(connection,
            "cached_playlist_songs")
        if (!_infoCachedPlaylistSongs.equals(_existingCachedPlaylistSongs)) {
          return ValidationResult(false, """
              |cached_playlist_songs(com.lanrovex.trackdrop.core.storage.CachedPlaylistSongEntity).
              | Expected:
              |""".trimMargin() + _infoCachedPlaylistSongs + """
              |
              | Found:
              |""".trimMargin() + _existingCachedPlaylistSongs)
        }
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "cached_songs",
        "cached_playlists", "cached_playlist_songs")
  }

  public override fun clearAllTables() {
    super.performClear(false, "cached_songs", "cached_playlists", "cached_playlist_songs")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TrackDropCacheDao::class, TrackDropCacheDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun cacheDao(): TrackDropCacheDao = _trackDropCacheDao.value
}
