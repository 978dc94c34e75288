/*
 * Keeps play-activity events in a local database and later uploads them in one batch. addEvent
 * inserts an event's prepared row into pafevents. sendEvents reads back every stored row and
 * builds a single JSON body with an events array. It then POSTs that body with the player
 * context's user agent and tokens, and clears the table only when the response is 2xx. Any
 * exception along the way leaves the rows stored for a later call.
 */
package com.apple.android.music.playback;

import com.apple.android.music.playback.player.MediaPlayerContext;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Stores play-activity events in the pafevents table and sends the stored ones to the play
 * activity endpoint, removing them once it has taken them.
 */
public final class PlayActivityReporter {
    private static final String PLAY_ACTIVITY_URL = "https://api.music.apple.com/v1/me/play-activity";

    public final MediaPlayerContext playerContext;
    public final PafEventsDatabase database;

    public PlayActivityReporter(MediaPlayerContext playerContext) {
        this.playerContext = playerContext;
        // One database helper per reporter, built from the player context and shared by addEvent
        // and sendEvents.
        database = new PafEventsDatabase(playerContext);
    }

    public final void addEvent(PlayActivityEvent event) {
        // SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be inserted.
        database.getWritableDatabase().insert("pafevents", null, event.values);
    }

    public final void sendEvents() {
        List<PafEventEntry> entries = database.readEvents();
        // With nothing stored, no request is made at all.
        if (entries.isEmpty()) {
            return;
        }
        HttpsURLConnection connection = null;
        try {
            JSONArray events = new JSONArray();
            for (PafEventEntry entry : entries) {
                MediaItemMetadata m = entry.metadata;
                // Only these metadata fields are sent. The id field carries the subscription store
                // id, and offline goes as a JSON boolean, not as the 0 or 1 stored in the table.
                events.put(new JSONObject()
                    .put("id", m.subscriptionStoreId)
                    .put("containerType", m.containerType)
                    .put("containerId", m.containerStoreId)
                    .put("stationId", m.stationId)
                    .put("eventType", m.eventType)
                    .put("endReasonType", m.eventEndReasonType)
                    .put("duration", m.duration)
                    .put("startPosition", m.itemStartPosition)
                    .put("endPosition", m.itemEndPosition)
                    .put("featureName", m.featureName)
                    .put("storeFrontId", m.storeFrontId)
                    .put("offline", m.offline)
                    .put("timestamp", m.timestamp)
                    .put("timeZoneOffset", m.timeZoneOffset));
            }
            // The body is built before a connection is opened, so a JSONException here skips the
            // network entirely.
            byte[] body = new JSONObject().put("events", events).toString().getBytes(StandardCharsets.UTF_8);
            connection = (HttpsURLConnection) new URL(PLAY_ACTIVITY_URL).openConnection();
            // Connect and read each time out after 10 seconds. A timeout throws, is caught below,
            // and leaves the events stored.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", playerContext.getUserAgent());
            connection.setRequestProperty("Authorization", "Bearer " + playerContext.getDeveloperToken());
            connection.setRequestProperty("Music-User-Token", playerContext.getMusicUserToken());
            // Try-with-resources closes the stream, which finishes the request body before the
            // response code is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            // Events stay stored for the next send unless the endpoint took them.
            if (status >= 200 && status < 300) {
                // Removes all rows in pafevents, not only those matched by id.
                database.getWritableDatabase().delete("pafevents", null, null);
            }
        } catch (Exception e) {
            e.toString();
        } finally {
            // connection is still null when the failure happened before openConnection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
