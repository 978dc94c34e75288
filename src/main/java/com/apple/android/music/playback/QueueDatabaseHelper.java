/*
 * Gives the player its SQLite queue database: SQLiteOpenHelper opens or creates the file, runs
 * onCreate once when the file is first made, and runs onUpgrade when the stored version is below
 * the version passed here.
 */
package com.apple.android.music.playback;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.apple.android.music.playback.player.MediaPlayerContext;

/**
 * The queue database: media_item holds each item parceled, provider_media_item places the items
 * of each provider in order.
 */
public final class QueueDatabaseHelper extends SQLiteOpenHelper {
    public QueueDatabaseHelper(MediaPlayerContext context) {
        // The file name is fixed and the version is 1; raising the version makes SQLiteOpenHelper
        // call onUpgrade, which leaves the existing tables as they are.
        super(context.getContext(), "com.apple.android.music.playback_queue.sqlitedb", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE media_item (_id INTEGER PRIMARY KEY AUTOINCREMENT, data BLOB NOT NULL)");
        // The (provider_id, position) key allows one row per position for each provider;
        // media_item_id is matched to media_item._id by value, with no declared foreign key.
        db.execSQL("CREATE TABLE provider_media_item (provider_id INTEGER NOT NULL, position INTEGER NOT NULL,"
                + " media_item_id INTEGER NOT NULL, PRIMARY KEY (provider_id, position))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
