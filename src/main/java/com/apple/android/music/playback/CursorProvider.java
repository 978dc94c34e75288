package com.apple.android.music.playback;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.apple.android.music.playback.queue.PlaybackQueueItemProvider;
import com.apple.android.music.playback.queue.PlaybackQueueManager;

import java.util.List;

/**
 * Keeps a provider's items in the queue database, so they outlive the list they were fetched
 * into, and reads them back as a cursor over the provider's rows in order.
 */
public final class CursorProvider {
    private final PlaybackQueueManager queueManager;

    public CursorProvider(PlaybackQueueManager queueManager) {
        this.queueManager = queueManager;
    }

    /** The provider's rows in position order, each with its parceled item in column "data". */
    public Cursor createCursor(PlaybackQueueItemProvider provider) {
        return queueManager.getDatabase().rawQuery(
                "SELECT m.data AS data FROM provider_media_item p JOIN media_item m ON m._id = p.media_item_id"
                        + " WHERE p.provider_id = ? ORDER BY p.position",
                new String[]{String.valueOf(provider.getPosition())});
    }

    /**
     * Stores items from index from on as the provider's rows from position from. Returns the
     * position after the last row written.
     */
    public int load(PlaybackQueueItemProvider provider, List<?> items, int from) {
        return insertItems(provider, items.subList(from, items.size()), from);
    }

    /** Stores the items as the provider's rows from position on; returns the position after the last. */
    public int insertItems(PlaybackQueueItemProvider provider, List<?> items, int position) {
        SQLiteDatabase db = queueManager.getDatabase();
        db.beginTransaction();
        try {
            for (Object mediaItem : items) {
                Parcel parcel = Parcel.obtain();
                parcel.writeParcelable((Parcelable) mediaItem, 0);
                ContentValues item = new ContentValues();
                item.put("data", parcel.marshall());
                parcel.recycle();
                long id = db.insert("media_item", null, item);
                ContentValues row = new ContentValues();
                row.put("provider_id", provider.getPosition());
                row.put("position", position);
                row.put("media_item_id", id);
                db.insertWithOnConflict("provider_media_item", null, row, SQLiteDatabase.CONFLICT_REPLACE);
                position++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return position;
    }
}
