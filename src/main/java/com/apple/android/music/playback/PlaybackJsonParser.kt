/*
 * Parses media API responses. parseError turns whatever ErrorResponseParser returns into a
 * CatalogError, using a default error and blank strings in place of nulls. parseData streams the
 * top-level object and reads only its "data" array, building one ItemsResponse per element, keyed
 * by the element's id. The element's type decides how its related child items are tagged. If a
 * storefront element appears, the result is a UserStoreFrontEntity for its id; otherwise it is a
 * CatalogEntity over the collected containers.
 */
package com.apple.android.music.playback

import android.util.JsonReader
import android.util.JsonToken
import androidx.collection.ArrayMap
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.util.ArrayList

class PlaybackJsonParser : MediaApiResponseParser {

    @Throws(IOException::class)
    override fun parseError(inputStream: InputStream): ApiResponseError {
        // A null parse result falls back to an empty BaseMediaApiError, and a null title or
        // message becomes an empty string.
        val error = ErrorResponseParser.parseErrorResponse(inputStream) ?: BaseMediaApiError()
        return CatalogError(error.errorType, error.title ?: "", error.message ?: "")
    }

    @Throws(IOException::class)
    override fun parseData(inputStream: InputStream): ApiResponseData {
        val reader = JsonReader(InputStreamReader(inputStream, "UTF-8"))
        reader.beginObject()

        // Stays null when the body has no "data" key, and CatalogEntity then gets null.
        var containers: ArrayMap<String, ItemsResponse>? = null
        var storeFront: String? = null
        while (reader.hasNext()) {
            when (reader.nextName()) {
                "data" -> {
                    val dataContainers = ArrayMap<String, ItemsResponse>()
                    containers = dataContainers
                    reader.beginArray()
                    while (reader.hasNext()) {
                        JsonHelpers.dateFormat
                        val container: ItemsResponse
                        if (reader.peek() === JsonToken.BEGIN_OBJECT) {
                            val item = StreamItem2()
                            // The container kind is 0 for a single item, 1 for albums, 2 for
                            // playlists, 3 for stations and 4 for storefronts.
                            var parseContainer = 0
                            val childItems = ArrayList<StreamItem2>()
                            reader.beginObject()
                            while (reader.hasNext()) {
                                when (reader.nextName()) {
                                    "id" -> item.id = JsonHelpers.readString(reader)

                                    "type" -> {
                                        val type = JsonHelpers.readString(reader)
                                        item.type = JsonHelpers.parseType(type)
                                        when (type) {
                                            "albums", "library-albums" -> parseContainer = 1
                                            "playlists", "library-playlists" -> parseContainer = 2
                                            "stations" -> parseContainer = 3
                                            "storefronts" -> parseContainer = 4
                                            else -> parseContainer = 0
                                        }
                                    }

                                    "attributes" -> JsonHelpers.readAttributes(reader, item)

                                    "relationships" -> JsonHelpers.readRelationships(reader, item, childItems)

                                    else -> reader.skipValue()
                                }
                            }
                            reader.endObject()
                            // The choice is made only after the whole object has been read, so the
                            // order of "type" and "relationships" does not matter. Kind 0 wraps
                            // the item itself. Albums pass their container id and type and their
                            // own storeId on to each child, and playlists pass on their
                            // playlistId. Stations fall through to the default and return the
                            // children unchanged.
                            when (parseContainer) {
                                0 -> container = ItemsResponse(item.id, listOf<StreamItem2>(item))
                                1 -> {
                                    for (child in childItems) {
                                        child.containerId = item.containerId
                                        child.containerType = item.containerType
                                        child.containerStoreId = item.storeId
                                    }
                                    container = ItemsResponse(item.id, childItems)
                                }
                                2 -> {
                                    for (child2 in childItems) {
                                        child2.playlistId = item.playlistId
                                    }
                                    container = ItemsResponse(item.id, childItems)
                                }
                                4 -> {
                                    // The user's storefront (/v1/me/storefront) is answered as its own entity.
                                    storeFront = item.id
                                    container = ItemsResponse(item.id, childItems)
                                }
                                else -> container = ItemsResponse(item.id, childItems)
                            }
                        } else {
                            // A non-object element is skipped but still yields a container with a
                            // null id, so several of them end up as one null-keyed entry.
                            reader.skipValue()
                            container = ItemsResponse(null, emptyList<StreamItem2>())
                        }
                        // A later element with the same id replaces the earlier container.
                        dataContainers[container.id] = container
                    }
                    reader.endArray()
                }

                else -> reader.skipValue()
            }
        }
        reader.endObject()
        // A storefront element takes precedence, and any containers collected alongside it are
        // dropped.
        return storeFront?.let { UserStoreFrontEntity(it) } ?: CatalogEntity(containers)
    }
}
