/*
 * Builds a playback queue from library cloud ids. loadItems first asks CursorProvider for local
 * rows and, only when there are none, fetches the items from the library API into the items list;
 * either way it then signals the handler. getItemAtIndex and getItemCount prefer the cursor over
 * that list and read both under the instance lock. fillPlayerItem copies container and store ids
 * into metadata according to containerType and idType, and the Builder, Parcel and object-stream
 * paths set and restore those fields.
 */
package com.apple.android.music.playback.queue

import android.database.Cursor
import android.os.Parcel
import android.os.Parcelable
import com.apple.android.music.playback.ApiRequestBuilder
import com.apple.android.music.playback.CatalogEntity
import com.apple.android.music.playback.CatalogResponse
import com.apple.android.music.playback.CursorProvider
import com.apple.android.music.playback.ItemsResponse
import com.apple.android.music.playback.MediaItemMetadata
import com.apple.android.music.playback.BaseMediaApiError
import com.apple.android.music.playback.PlaybackJsonParser
import com.apple.android.music.playback.model.CursorMediaItemFactory
import com.apple.android.music.playback.model.PlayerMediaItem
import java.io.IOException
import java.io.ObjectInput
import java.io.ObjectOutput
import java.util.ArrayList
import java.util.UnknownFormatFlagsException

class LibraryPlaybackQueueItemProvider : AbstractPlaybackQueueItemProvider {

    /**
     * Items from the library API, filled only when the local cursor came back empty; the item
     * accessors read them under the instance lock.
     */
    @Volatile
    @JvmField
    var items: MutableList<PlayerMediaItem>? = null
    /**
     * Local rows from CursorProvider; while non-null its count wins in getItemCount, and an
     * in-range index is served from it first.
     */
    @Volatile
    @JvmField
    var cursor: Cursor? =  null

    /**
     * Type of the items: 1 for songs, 2 for music videos.
     */
    var itemType = 0

    /**
     * Type of the containers: 1 for albums, 2 for playlists, 0 when plain items are given.
     */
    var containerType = 0

    /**
     * Cloud Item Ids. This list must contain one or more value.
     */
    var cloudIds: Array<out String>? = null

    /**
     * Id Type.
     */
    @Volatile
    var idType: Int = 0

    /**
     * Container Id.
     */
    @Volatile
    var containerId: String? = null

    /**
     * Written into every MediaItemMetadata that fillPlayerItem fills, and carried through both the
     * Parcel and the object stream.
     */
    var cloudId: Long = 0

    constructor() : super()

    /**
     * sourceId takes the playlist version hash here, while getSourceId below answers with
     * containerId.
     */
    constructor(builder: Builder) : super() {
        cloudIds = builder.cloudIds
        containerType = builder.containerType
        itemType = builder.itemType
        shuffleMode = builder.shuffleMode
        startIndex = builder.startItemIndex
        title = builder.featureName
        containerId = builder.containerId
        idType = builder.idType
        sourceId = builder.playlistVersionHash
        cloudId = builder.cloudId
    }

    @Throws(IOException::class)
    override fun loadItems() {

        // A null or empty id array fails before any cursor or request is made, with the
        // IllegalArgumentException wrapped in an IOException.
        cloudIds.also {
            if (it == null || it.isEmpty()) {
                throw IOException(
                    IllegalArgumentException("Cloud item ids cannot be empty")
                )
            }
        }

        // queueManager must already be set; the non-null assertion throws otherwise.
        cursor = CursorProvider(queueManager!!).createCursor(this)
        if (cursor!!.count == 0) {
            // Cursor is empty. Close it immediately and proceed with catalog fetch.
            cursor!!.close()
            cursor = null

            // Joins the ids with commas and no spaces, e.g. ["a", "b", "c"] gives "a,b,c", while a
            // single id gives just "a".
            val ids = cloudIds!!
            val joinedIds = StringBuilder()
            for (index in ids.indices) {
                joinedIds.append(ids[index])
                if (index < ids.size - 1) {
                    joinedIds.append(',')
                }
            }

            val requestBuilder = ApiRequestBuilder(
                playerContext,
                PlaybackJsonParser(),
                true
            )
            requestBuilder.urlBuilder.appendPath("library")
            val queryParameters = mapOf(
                "ids" to joinedIds.toString(),
                "extend" to "enhancedHlsWithMultipleDRMs",
                "hlsEncryption" to "CBC"
            )
            // Picks the path under library: plain items go to songs or music-videos by itemType,
            // containerType 1 to albums with their library songs included, and 2 to playlists with
            // tracks included; any other pairing, or itemType 0 with no container, throws.
            when (containerType) {
                0 -> when (itemType) {
                    0 -> throw IllegalArgumentException("type not specified")
                    1 -> {
                        requestBuilder.urlBuilder.appendPath("songs")
                        requestBuilder.withQueryParams(queryParameters)
                    }
                    // Music videos get only the ids parameter, without the extend and
                    // hlsEncryption parameters that the other paths send.
                    2 -> {
                        requestBuilder.urlBuilder.appendPath("music-videos")
                        requestBuilder.urlBuilder.appendQueryParameter("ids", joinedIds.toString())
                    }
                    else -> throw UnknownFormatFlagsException("The container type and item type is unknown")
                }
                1 -> {
                    requestBuilder.urlBuilder.appendPath("albums")
                    val albumRequest = requestBuilder.withQueryParams(queryParameters)
                    albumRequest.urlBuilder.appendQueryParameter("include[library-songs]", "catalog")
                    albumRequest.urlBuilder.appendQueryParameter("fields[songs]", "name")
                    albumRequest.urlBuilder.appendQueryParameter("relate[songs]", "albums")
                }
                2 -> {
                    requestBuilder.urlBuilder.appendPath("playlists")
                    val playlistRequest = requestBuilder.withQueryParams(queryParameters)
                    playlistRequest.urlBuilder.appendQueryParameter("include", "tracks")
                }
                else -> throw UnknownFormatFlagsException("The container type and item type is unknown")
            }

            // Runs the request synchronously and then maps the result: a CatalogEntity with a
            // non-empty containersById gives a data response, an error gives an error response,
            // and anything else gives null. Data that is present but empty or of another type
            // yields null even when an error is also set, since the first branch has already
            // matched.
            val response: CatalogResponse? = requestBuilder
                .build().run {
                    this.execute()

                    this.response.let { response ->
                        return@let when {
                            response?.data != null -> {
                                (response.data as? CatalogEntity)?.containersById?.takeIf {
                                    it.isNotEmpty()
                                }?.let { CatalogResponse(it, null) }
                            }
                            response?.error != null -> {
                                response.error?.let {
                                    CatalogResponse(
                                        null,
                                        BaseMediaApiError(it.errorType, it.title, it.message)
                                    )
                                }
                            }
                            else -> null
                        }
                    }
                }

            if (response == null) {
                throw IOException("Library Tracks Data Response is null")
            }

            // A response with no data or empty data becomes the exception that toErrorCondition
            // builds from its error.
            response.data.let {
                if (it == null || it.isEmpty()) {
                    throw toErrorCondition(response.error)
                }
            }

            val data = requireNotNull(response.data)

            // Obtain validated track's items.
            cloudIds.also {
                require(it != null)

                // With one id, the items list is replaced only when that id is found, so a miss
                // leaves items as it was. With several ids, a fresh list joins the found entries
                // in id order and skips misses: ids [a, b] with only b in data gives just b's
                // items.
                if (it.size == 1) {
                    val track: ItemsResponse? = data[it[0]] as ItemsResponse?
                    track?.let { found -> items = found.items }
                }
                else {
                    items = ArrayList(it.size)
                    it
                        .map { data[it] as ItemsResponse? }
                        .forEach {
                            it?.let { entry -> items!!.addAll(entry.items) }
                        }
                }
            }

            // The follow-up task is queued only when at least one item came back.
            if (items?.isNotEmpty() == true) {
                executor.submit(LibraryPendingItemsTask(this))
            }
        }

        // Sent on both paths, whether the cursor was kept or the catalog items were stored.
        handler.sendEmptyMessage(1)
    }

    override fun getItemAtIndex(index: Int): PlayerMediaItem? {
        // The cursor is tried first, moved to the index and turned into an item; an index outside
        // its rows falls through to the items list, and null comes back when neither holds it.
        // moveToPosition and the read happen under the same lock.
        return synchronized(this) {
            cursor?.takeIf { index in 0 until it.count }
                ?.let { it.moveToPosition(index); CursorMediaItemFactory.create(it) }
                ?.let { return@synchronized it }

            items?.takeIf { index in it.indices }?.let { return@synchronized it[index] }

            return@synchronized null
        }
    }

    override fun getItemCount(): Int {
       // A non-null cursor wins even when it has zero rows; the items list size is used only when
       // there is no cursor, and 0 when there is neither.
       return synchronized(this) {

           cursor?.let {
               return@synchronized it.count
           }

           items?.let {
               return@synchronized it.size
           }

           return@synchronized 0;
       }
    }

    override fun getPlaybackType(): Int {
        return idType
    }

    override fun isSeekable(): Boolean {
        return false
    }

    /**
     * Drops the listener and closes the cursor in every case. When auto-advance is on, rows in
     * provider_media_item whose provider_id equals the current position are deleted, and any
     * failure there is ignored.
     */
    override fun setAutoAdvance(autoAdvance: Boolean) {
        listener = null
        cursor?.close()
        cursor = null
        if (autoAdvance) {
            queueManager?.let { manager ->
                try {
                    manager.database.delete(
                        "provider_media_item",
                        "provider_id = ?",
                        arrayOf(position.toString())
                    )
                } catch (e: Exception) {
                    // Nothing to do.
                }
            }
        }
    }

    /*
    * Parcelable Section
    */
    constructor(parcel: Parcel) : super(parcel) {

        // Reads in the order writeToParcel writes: the id count, the ids, containerType, itemType,
        // containerId, idType and cloudId.
        val sz = parcel.readInt()
        cloudIds = Array(sz) { "" }.also { parcel.readStringArray(it) }

        containerType = parcel.readInt()
        itemType = parcel.readInt()
        containerId = parcel.readString()
        idType = parcel.readInt();
        cloudId = parcel.readLong()
    }

    override fun getSourceId(): String? {
        return containerId
    }

    /**
     * containerId and idType are not in this stream, so they are left as they are.
     */
    override fun readExternal(input: ObjectInput) {
        super.readExternal(input)
        cloudIds = input.readObject() as Array<out String>?
        containerType = input.readInt()
        itemType = input.readInt()
        cloudId = input.readLong()
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // cloudIds must be non-null here; the size goes first so the reader can size the array
        // before readStringArray.
        dest.writeInt(cloudIds!!.size)
        dest.writeStringArray(cloudIds)
        dest.writeInt(containerType)
        dest.writeInt(itemType)
        dest.writeString(containerId)
        dest.writeInt(idType)
        dest.writeLong(cloudId)
    }

    override fun writeExternal(output: ObjectOutput) {
        super.writeExternal(output)
        output.writeObject(cloudIds)
        output.writeInt(containerType)
        output.writeInt(itemType)
        output.writeLong(cloudId)
    }

    /**
     * Collects the constructor's inputs: items() sets up a plain-item queue with containerType 0,
     * and containers() a container queue with itemType 0.
     */
    class Builder {
        var cloudIds: Array<out String>? = null
        var playlistVersionHash: String? = null
        var featureName: String? = null
        var itemType = 0
        var containerType = 0
        var startItemIndex: Int = -1
        var shuffleMode: Int = 0
        var containerId: String? = null
        var idType: Int = 0

        var cloudId: Long = 0

        fun items(itemType: Int, vararg cloudIds: String): Builder {
            this.containerType = 0
            this.itemType = itemType
            this.cloudIds = cloudIds
            return this
        }

        /**
         * For example, idType 1 with containerId "12a" throws, while "12" passes.
         */
        fun items(itemType: Int, id: Int, containerId: String, vararg cloudIds: String): Builder {
            this.idType = id
            this.containerId = containerId
            this.containerType = 0
            this.itemType = itemType
            this.cloudIds = cloudIds
            // Id type 1 requires a numeric container id.
            if (id == 1) {
                try {
                    java.lang.Long.parseLong(containerId)
                } catch (e: NumberFormatException) {
                    throw NumberFormatException("Invalid container Id")
                }
            }
            return this
        }

        /**
         * At least one id is needed, since the first id also becomes containerId; idType is set
         * equal to containerType.
         */
        fun containers(containerType: Int, vararg cloudIds: String): Builder {
            this.containerType = containerType
            this.itemType = 0
            this.cloudIds = cloudIds
            this.containerId = cloudIds[0]
            this.idType = containerType
            return this
        }

        fun playlistVersionHash(playlistVersionHash: String): Builder {
            this.playlistVersionHash = playlistVersionHash
            return this
        }

        fun featureName(featureName: String): Builder {
            this.featureName = featureName
            return this
        }

        fun shuffleMode(shuffleMode: Int): Builder {
            this.shuffleMode = shuffleMode
            return this
        }

        fun cloudId(cloudId: Long): Builder {
            this.cloudId = cloudId
            return this
        }

        fun startItemIndex(startItemIndex: Int): Builder {
            this.startItemIndex = startItemIndex
            return this
        }

        fun build(): PlaybackQueueItemProvider {
            return LibraryPlaybackQueueItemProvider(this)
        }
    }

    /**
     * Adds nothing beyond the superclass when no item exists at pos. Container ids come from the
     * item by containerType: albums parse albumSubscriptionStoreId and playlists parse
     * subscriptionStoreId, each giving 0 when absent or not numeric, e.g. "abc" gives 0. For plain
     * items, idType 1 parses containerId as the store id and idType 2 sets it as the global
     * container id.
     */
    override fun fillPlayerItem(item: MediaItemMetadata, pos: Int) {
        super.fillPlayerItem(item, pos)
        getItemAtIndex(pos)?.let {
            val finalId = containerId
            when(containerType) {
                1 -> {
                    item.containerStoreId = (it.albumSubscriptionStoreId ?: "").toLongOrNull() ?: 0
                    item.albumCloudId = cloudIds!![0]
                    item.containerCloudId = item.albumCloudId
                }
                2 -> {
                    item.containerStoreId = (it.subscriptionStoreId ?: "").toLongOrNull() ?: 0
                    item.containerPersistentId = 0
                    item.containerCloudId = cloudIds!![0]
                    it.globalPlaylistId?.let {
                        item.globalContainerId = it
                    }
                }
                else -> {
                    when {
                        idType == 1 -> {
                            finalId?.let { item.containerStoreId = it.toLong() }
                        }
                        idType == 2 -> {
                            item.globalContainerId = finalId
                            item.containerCloudId = it.cloudLibraryUniversalId
                        }
                    }
                }
            }

            // Copy the item's ids only if they are present.
            it.subscriptionStoreId?.toLongOrNull()?.let { id -> item.subscriptionStoreId = id }
            it.cloudLibraryUniversalId?.let { id -> item.cloudLibraryUniversalId = id }

            // Fall back to the subscription store id when no primary store id is set.
            var storeId = it.primaryStoreId
            // A primary id of 0 with a subscription id of "123" gives 123; a null or non-numeric
            // subscription id makes parseLong throw, which is caught, leaving 0.
            if (storeId == 0L) {
                try {
                    storeId = java.lang.Long.parseLong(it.subscriptionStoreId)
                } catch (_: NumberFormatException) {
                }
            }
            item.effectiveStoreId = storeId

            item.cloudId = cloudId
        }
    }

    companion object {
        private const val serialVersionUID = 1L

        @JvmField
        val CREATOR: Parcelable.Creator<LibraryPlaybackQueueItemProvider> = LibraryItemProviderCreator()
    }
}
