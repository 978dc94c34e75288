/*
 * Stores play-activity event rows in a local SQLite table, pafevents, through SQLiteOpenHelper at
 * schema version 17. onCreate builds the full current schema in one statement. onUpgrade runs
 * upgradeToVersion once for each version from old+1 to new inside one transaction, and drops and
 * recreates the table if a step throws. readEvents reads every row back into a MediaItemMetadata,
 * decoding a UUID blob and Java-serialized map blobs, and wraps each in a PafEventEntry. The
 * column names read there must match those created by onCreate and the ALTER steps.
 */
package com.apple.android.music.playback;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.apple.android.music.playback.player.MediaPlayerContext;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;

public final class PafEventsDatabase extends SQLiteOpenHelper {
  public PafEventsDatabase(final MediaPlayerContext mediaPlayerContext) {
    // The version 17 passed here must match the highest step handled in upgradeToVersion. A higher
    // version with no matching branch reaches the final return there and changes nothing.
    super(mediaPlayerContext.getContext(), "com.apple.android.music.events.db", null, 17);
  }
  
  /**
   * Applies the change for a single schema version. onUpgrade calls it in ascending order, so each
   * branch only adds what its own version introduced. Versions below 10 or above 17 return with no
   * change, and only version 17 can throw, which happens when both of its columns fail.
   */
  public static void upgradeToVersion(final SQLiteDatabase sqLiteDatabase, final int version) {
    if (version == 10) {
      sqLiteDatabase.execSQL("ALTER TABLE pafevents ADD COLUMN \"displayType\" INTEGER;");
      sqLiteDatabase.execSQL("ALTER TABLE pafevents ADD COLUMN \"lyricsLanguage\" TEXT;");
      return;
    }
    if (version == 11) {
      sqLiteDatabase.execSQL("ALTER TABLE pafevents ADD COLUMN \"playMode\" INTEGER;");
      return;
    }
    if (version == 12) {
      sqLiteDatabase.execSQL("ALTER TABLE pafevents ADD COLUMN \"audioQualityProvided\" TEXT;");
      sqLiteDatabase.execSQL("ALTER TABLE pafevents ADD COLUMN \"audioQualityTargeted\" TEXT;");
      sqLiteDatabase.execSQL("ALTER TABLE pafevents ADD COLUMN \"audioVariantIndex\" TEXT;");
      sqLiteDatabase.execSQL("ALTER TABLE pafevents ADD COLUMN \"debug\" TEXT;");
      return;
    }
    if (version == 13) {
      sqLiteDatabase.execSQL("ALTER TABLE pafevents ADD COLUMN \"reportingAdamId\" INTEGER;");
      return;
    }
    if (version == 14) {
      sqLiteDatabase.execSQL("ALTER TABLE pafevents ADD COLUMN \"userPreferenceLyricsSyllable\" INTEGER;");
      return;
    }
    if (version == 15) {
      sqLiteDatabase.execSQL("ALTER TABLE pafevents ADD COLUMN \"attenuationAvailable\" INTEGER;");
      sqLiteDatabase.execSQL("ALTER TABLE pafevents ADD COLUMN \"vocalAttenuationDurationMs\" INTEGER;");
      return;
    }
    // Counts the ALTER statements that failed in this step. Only step 17 can make it nonzero.
    int failures;
    if (version == 16) {
      // version 16 adds no columns
      failures = 0;
    }
    else {
      if (version != 17) {
        return;
      }
      int columnFailures;
      // Each ALTER has its own try block, so a failure on the first column still lets the second
      // one run.
      try {
        sqLiteDatabase.execSQL("ALTER TABLE pafevents ADD COLUMN \"universalLibraryId\" TEXT");
        columnFailures = 0;
      }
      catch (SQLException ex) {
        // The message is read and dropped; the failure is only counted.
        ex.getMessage();
        columnFailures = 1;
      }
      try {
        sqLiteDatabase.execSQL("ALTER TABLE pafevents ADD COLUMN \"isCollaborative\" INTEGER;");
        // Carries the first column's count forward. For example, if the first fails and the second
        // succeeds, the total is 1 and the step passes; if both fail, the total is 2 and the step
        // throws.
        failures = columnFailures;
      }
      catch (SQLException ex2) {
        ex2.getMessage();
        failures = columnFailures + 1;
      }
    }
    // a single failure is tolerated, since the column may already exist
    if (failures > 1) {
      // The throw makes onUpgrade discard every step and rebuild the table empty.
      throw new SQLException("could not upgrade columns for version 17");
    }
  }
  
  /**
   * Reads every stored event in cursor order and returns each as a PafEventEntry, looking up
   * columns by name on every row. Any exception while reading, such as a failed deserialization,
   * ends the loop and is discarded, so the list holds only the rows read before it. The cursor is
   * closed either way, and an empty table gives an empty list.
   */
  public final ArrayList readEvents() {
    final Cursor rawQuery = this.getReadableDatabase().rawQuery("SELECT * FROM pafevents", (String[])null);
    // The row count is only used as the initial capacity.
    final ArrayList list = new ArrayList<PafEventEntry>(rawQuery.getCount());
    try {
      if (rawQuery.moveToFirst()) {
        do {
          final MediaItemMetadata mediaItemMetadata = new MediaItemMetadata();
          mediaItemMetadata.containerType = rawQuery.getInt(rawQuery.getColumnIndex("containerType"));
          mediaItemMetadata.containerStoreId = rawQuery.getLong(rawQuery.getColumnIndex("containerAdamId"));
          mediaItemMetadata.albumCloudId = rawQuery.getString(rawQuery.getColumnIndex("containerCloudAlbumId"));
          mediaItemMetadata.playlistCloudId = rawQuery.getLong(rawQuery.getColumnIndex("playlistCloudId"));
          mediaItemMetadata.cloudLibraryUniversalId = rawQuery.getString(rawQuery.getColumnIndex("universalLibraryId"));
          mediaItemMetadata.playlistGlobalId = rawQuery.getString(rawQuery.getColumnIndex("playlistGlobalId"));
          mediaItemMetadata.playlistVersionHash = rawQuery.getString(rawQuery.getColumnIndex("playlistVersionHash"));
          mediaItemMetadata.stationId = rawQuery.getString(rawQuery.getColumnIndex("stationId"));
          mediaItemMetadata.stationHash = rawQuery.getString(rawQuery.getColumnIndex("stationHash"));
          mediaItemMetadata.itemType = rawQuery.getInt(rawQuery.getColumnIndex("itemType"));
          mediaItemMetadata.mediaType = rawQuery.getInt(rawQuery.getColumnIndex("itemMediaType"));
          mediaItemMetadata.cloudId = rawQuery.getLong(rawQuery.getColumnIndex("itemCloudId"));
          mediaItemMetadata.itemPurchaseId = rawQuery.getLong(rawQuery.getColumnIndex("itemPurchaseId"));
          mediaItemMetadata.subscriptionStoreId = rawQuery.getLong(rawQuery.getColumnIndex("itemSubscriptionId"));
          mediaItemMetadata.itemLyricsId = rawQuery.getString(rawQuery.getColumnIndex("itemLyricsId"));
          mediaItemMetadata.duration = rawQuery.getLong(rawQuery.getColumnIndex("itemDuration"));
          // A negative stored start is clamped to 0; for example, -500 becomes 0 while 1200 stays
          // 1200.
          long startPosition = rawQuery.getLong(rawQuery.getColumnIndex("itemStartPosition"));
          if (startPosition < 0L) {
            startPosition = 0L;
          }
          mediaItemMetadata.itemStartPosition = startPosition;
          mediaItemMetadata.itemEndPosition = rawQuery.getLong(rawQuery.getColumnIndex("itemEndPosition"));
          mediaItemMetadata.eventType = rawQuery.getInt(rawQuery.getColumnIndex("eventType"));
          mediaItemMetadata.eventEndReasonType = rawQuery.getInt(rawQuery.getColumnIndex("eventEndReasonType"));
          mediaItemMetadata.eventReasonHintType = rawQuery.getInt(rawQuery.getColumnIndex("eventReasonHintType"));
          // enabled stays 1 until the isCollaborative check near the end. subscriptionEnabled and
          // isCollaborative each become true only when their stored integer is greater than 0.
          int enabled = 1;
          mediaItemMetadata.offline = rawQuery.getInt(rawQuery.getColumnIndex("offline")) > 0;
          boolean subscriptionEnabled = enabled != 0;
          if (rawQuery.getInt(rawQuery.getColumnIndex("subscriptionEnabled")) <= 0) {
            subscriptionEnabled = false;
          }
          mediaItemMetadata.subscriptionEnabled = subscriptionEnabled;
          mediaItemMetadata.featureName = rawQuery.getString(rawQuery.getColumnIndex("featureName"));
          mediaItemMetadata.storeFrontId = rawQuery.getString(rawQuery.getColumnIndex("storeFrontId"));
          mediaItemMetadata.persistentId = rawQuery.getLong(rawQuery.getColumnIndex("persistentId"));
          mediaItemMetadata.timestamp = rawQuery.getLong(rawQuery.getColumnIndex("timestamp"));
          mediaItemMetadata.timeZoneOffset = rawQuery.getInt(rawQuery.getColumnIndex("timeZoneOffset"));
          mediaItemMetadata.privateEnabled = rawQuery.getInt(rawQuery.getColumnIndex("privateEnabled")) > 0;
          mediaItemMetadata.recommendationId = rawQuery.getString(rawQuery.getColumnIndex("recommendationId"));
          mediaItemMetadata.timedMetadata = rawQuery.getBlob(rawQuery.getColumnIndex("timedMetadata"));
          mediaItemMetadata.displayType = rawQuery.getLong(rawQuery.getColumnIndex("displayType"));
          mediaItemMetadata.lyricsLanguage = rawQuery.getString(rawQuery.getColumnIndex("lyricsLanguage"));
          mediaItemMetadata.audioVariantIndex = rawQuery.getInt(rawQuery.getColumnIndex("audioVariantIndex"));
          mediaItemMetadata.reportingAdamId = rawQuery.getLong(rawQuery.getColumnIndex("reportingAdamId"));
          mediaItemMetadata.userPreferenceLyricsSyllable = rawQuery.getInt(rawQuery.getColumnIndex("userPreferenceLyricsSyllable"));
          mediaItemMetadata.attenuationAvailable = rawQuery.getInt(rawQuery.getColumnIndex("attenuationAvailable"));
          mediaItemMetadata.vocalAttenuationDurationMs = rawQuery.getInt(rawQuery.getColumnIndex("vocalAttenuationDurationMs"));
          // universalId is set only from a 16-byte blob: the first 8 bytes, read big-endian by
          // ByteBuffer's default order, become the most significant bits and the next 8 the least
          // significant. Any other length sets null, and a null blob leaves the field untouched.
          final byte[] blob = rawQuery.getBlob(rawQuery.getColumnIndex("universalId"));
          if (blob != null) {
            UUID universalId;
            if (blob.length != 16) {
              universalId = null;
            }
            else {
              final ByteBuffer wrap = ByteBuffer.wrap(blob);
              universalId = new UUID(wrap.getLong(), wrap.getLong());
            }
            mediaItemMetadata.universalId = universalId;
          }
          // trackInfo holds a Java-serialized Map that is read back with ObjectInputStream and
          // cast to Map. playMode and both audio quality columns below are decoded the same way,
          // and a failure in any of them ends the whole read.
          final byte[] blob2 = rawQuery.getBlob(rawQuery.getColumnIndex("trackInfo"));
          if (blob2 != null) {
            mediaItemMetadata.trackInfo = (Map)new ObjectInputStream(new ByteArrayInputStream(blob2)).readObject();
          }
          mediaItemMetadata.clientAppPackageName = rawQuery.getString(rawQuery.getColumnIndex("clientAppPackageName"));
          mediaItemMetadata.clientAppVersion = rawQuery.getString(rawQuery.getColumnIndex("clientAppVersion"));
          final byte[] blob3 = rawQuery.getBlob(rawQuery.getColumnIndex("playMode"));
          if (blob3 != null) {
            mediaItemMetadata.playMode = (Map)new ObjectInputStream(new ByteArrayInputStream(blob3)).readObject();
          }
          final byte[] blob4 = rawQuery.getBlob(rawQuery.getColumnIndex("audioQualityProvided"));
          if (blob4 != null) {
            mediaItemMetadata.audioQualityProvided = (Map)new ObjectInputStream(new ByteArrayInputStream(blob4)).readObject();
          }
          final byte[] blob5 = rawQuery.getBlob(rawQuery.getColumnIndex("audioQualityTargeted"));
          if (blob5 != null) {
            mediaItemMetadata.audioQualityTargeted = (Map)new ObjectInputStream(new ByteArrayInputStream(blob5)).readObject();
          }
          mediaItemMetadata.debug = rawQuery.getString(rawQuery.getColumnIndex("debug"));
          if (rawQuery.getInt(rawQuery.getColumnIndex("isCollaborative")) <= 0) {
            enabled = 0;
          }
          mediaItemMetadata.isCollaborative = (enabled != 0);
          list.add(new PafEventEntry(mediaItemMetadata));
        } while (rawQuery.moveToNext());
      }
    }
    catch (Exception ex) {
      ex.toString();
    }
    finally {
      // Closing in finally releases the cursor even after a decoding error has stopped the loop.
      if (!rawQuery.isClosed()) {
        rawQuery.close();
      }
    }
    return list;
  }

  @Override
  public final void onCreate(final SQLiteDatabase sqLiteDatabase) {
    // Builds the complete version-17 schema in one statement, so a fresh install never runs the
    // ALTER steps. IF NOT EXISTS also lets onUpgrade call this right after dropping the table. A
    // column added in upgradeToVersion must be added here too, or fresh installs will lack it.
    sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS pafevents (_id INTEGER PRIMARY KEY, containerType INTEGER NOT NULL, containerAdamId INTEGER NOT NULL, containerCloudAlbumId TEXT, playlistCloudId INTEGER NOT NULL, universalLibraryId TEXT, playlistGlobalId TEXT, playlistVersionHash TEXT, stationId TEXT, stationHash TEXT, itemType INTEGER NOT NULL, itemMediaType INTEGER NOT NULL, itemCloudId INTEGER NOT NULL, itemPurchaseId INTEGER NOT NULL, itemSubscriptionId INTEGER NOT NULL, itemLyricsId TEXT, itemDuration INTEGER NOT NULL, itemStartPosition INTEGER NOT NULL, itemEndPosition INTEGER NOT NULL, eventType INTEGER NOT NULL, eventEndReasonType INTEGER NOT NULL, eventReasonHintType INTEGER NOT NULL, offline INTEGER NOT NULL, subscriptionEnabled INTEGER NOT NULL, featureName TEXT, storeFrontId TEXT, persistentId INTEGER NOT NULL, universalId BLOB, timestamp INTEGER NOT NULL, timeZoneOffset INTEGER NOT NULL, privateEnabled INTEGER NOT NULL, recommendationId TEXT, timedMetadata BLOB, trackInfo BLOB, clientAppPackageName TEXT, clientAppVersion TEXT, displayType TEXT, lyricsLanguage TEXT, audioVariantIndex TEXT, playMode TEXT, audioQualityProvided TEXT, audioQualityTargeted TEXT, reportingAdamId INTEGER, debug TEXT, userPreferenceLyricsSyllable INTEGER, attenuationAvailable INTEGER, vocalAttenuationDurationMs INTEGER, isCollaborative INTEGER " + ");");
  }

  @Override
  public final void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
    if (oldVersion >= newVersion) {
      return;
    }
    try {
      // All steps run in one transaction. For example, moving from 12 to 17 runs steps 13 through
      // 17, and either all of them are kept or the table is rebuilt.
      sqLiteDatabase.beginTransaction();
      // Starting at oldVersion + 1 keeps the step for the version already on disk from running
      // again.
      for (int version = oldVersion + 1; version <= newVersion; ++version) {
        upgradeToVersion(sqLiteDatabase, version);
      }
      // Set only after every step has returned, so endTransaction commits all of them together.
      sqLiteDatabase.setTransactionSuccessful();
      // Returning here skips the drop and rebuild below, which run only after a caught
      // SQLException.
      return;
    }
    catch (SQLException ex) {
      // The text is dropped. Only SQLException is caught here; any other exception leaves after
      // endTransaction and skips the rebuild.
      ex.toString();
      // The helper's outer transaction is still open, so this one must not end unsuccessful, or
      // the drop and rebuild below would be rolled back with it.
      sqLiteDatabase.setTransactionSuccessful();
    }
    finally {
      // After a failed step, the steps applied so far are discarded by the drop below.
      sqLiteDatabase.endTransaction();
    }
    // an upgrade step failed: rebuild the table from scratch
    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS pafevents");
    this.onCreate(sqLiteDatabase);
  }
}
