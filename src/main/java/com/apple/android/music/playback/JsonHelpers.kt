/*
 * Walks an android.util.JsonReader by hand. readItem reads one resource and calls readAttributes,
 * which passes artwork and playParams to their own readers, while readRelationships collects the
 * child resources from tracks.data. Each reader must start on its object's opening brace and
 * leaves the reader just past the closing brace, so the caller's loop goes on at the next key.
 * Unknown keys are skipped with skipValue, and a key that is absent leaves the item's field as it
 * was. Malformed input throws from the JsonReader calls, and nothing here catches it.
 */
package com.apple.android.music.playback

import android.util.JsonReader
import android.util.JsonToken
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Reading of Apple Music API resources ({id, type, attributes, relationships}) into StreamItem2.
 */
object JsonHelpers {
    val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    /** Reads a string, number or null value as text. */
    fun readString(reader: JsonReader): String? {
        if (reader.peek() == JsonToken.NULL) {
            reader.nextNull()
            return null
        }
        // nextString also accepts a number token and returns its text, which is how
        // durationInMillis can be read through readString.
        return reader.nextString()
    }

    /** Songs are type 1 and music videos type 2, in the catalog as in the library; anything else is 0. */
    fun parseType(type: String?): Int = when (type) {
        "songs", "library-songs" -> 1
        "music-videos", "library-music-videos" -> 2
        else -> 0
    }

    /**
     * Example: durationInMillis 240000 gives 240000, while null or "abc" gives 0. contentRating
     * "explicit" gives true and any other value gives false.
     */
    fun readAttributes(reader: JsonReader, item: StreamItem2) {
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "name" -> item.title = readString(reader)
                "artistName" -> item.artistName = readString(reader)
                "albumName" -> item.albumTitle = readString(reader)
                "durationInMillis" -> item.duration = readString(reader)?.toLongOrNull() ?: 0L
                "contentRating" -> item.explicitContent = readString(reader) == "explicit"
                "url" -> item.assetUrl = readString(reader)
                "artwork" -> readArtwork(reader, item)
                "playParams" -> readPlayParams(reader, item)
                else -> reader.skipValue()
            }
        }
        reader.endObject()
    }

    /** The "tracks" relationship of an album or playlist gives its items, in order. */
    fun readRelationships(reader: JsonReader, item: StreamItem2, childItems: MutableList<StreamItem2>) {
        reader.beginObject()
        while (reader.hasNext()) {
            // A tracks value that is not an object, such as null, is skipped like any other key.
            if (reader.nextName() != "tracks" || reader.peek() != JsonToken.BEGIN_OBJECT) {
                reader.skipValue()
                continue
            }
            reader.beginObject()
            while (reader.hasNext()) {
                // Only the data array inside tracks holds items, so every other key there is
                // skipped.
                if (reader.nextName() != "data") {
                    reader.skipValue()
                    continue
                }
                reader.beginArray()
                while (reader.hasNext()) {
                    // Each element becomes a new StreamItem2, appended in array order, and the
                    // parent item passed in is not written.
                    childItems.add(readItem(reader))
                }
                reader.endArray()
            }
            reader.endObject()
        }
        reader.endObject()
    }

    /**
     * Relationships of a child resource fall under skipValue, so nesting stops at one level.
     */
    private fun readItem(reader: JsonReader): StreamItem2 {
        val item = StreamItem2()
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "id" -> item.id = readString(reader)
                "type" -> item.type = parseType(readString(reader))
                "attributes" -> readAttributes(reader, item)
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        return item
    }

    private fun readArtwork(reader: JsonReader, item: StreamItem2) {
        reader.beginObject()
        while (reader.hasNext()) {
            if (reader.nextName() == "url") item.artworkTemplate = readString(reader) else reader.skipValue()
        }
        reader.endObject()
    }

    /** An album's or playlist's play parameters also make it the container of its tracks (1 album, 2 playlist). */
    private fun readPlayParams(reader: JsonReader, item: StreamItem2) {
        // kind is applied only after the whole object is read, because id may come after kind in
        // the JSON and containerId copies storeId.
        var kind: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "id" -> item.storeId = readString(reader)
                "catalogId" -> item.subscriptionStoreId = readString(reader)
                "globalId" -> item.globalPlaylistId = readString(reader)
                "kind" -> kind = readString(reader)
                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // Example: {"id":"pl.1","kind":"playlist"} sets playlistId and containerId to "pl.1" and
        // containerType to 2. Any other kind, or none, leaves the container fields as they were.
        when (kind) {
            "album" -> {
                item.containerId = item.storeId
                item.containerType = 1
            }
            "playlist" -> {
                item.playlistId = item.storeId
                item.containerId = item.storeId
                item.containerType = 2
            }
        }
    }
}
