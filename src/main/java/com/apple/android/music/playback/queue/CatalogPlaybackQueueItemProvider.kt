/*
 * Turns catalog ids into playable queue items, first from a local cursor and otherwise through a
 * catalog request. The Builder collects the ids, the container and item selectors, and the
 * container id and type, and the constructor copies them in. loadItems tries CursorProvider first.
 * When the cursor is empty, it resolves a storefront, builds the catalog URL from containerIndex
 * and itemIndex, and stores the parsed items. getItemAtIndex and getItemCount read the cursor
 * first and the item list second under the provider's monitor, and the Parcel and Externalizable
 * methods write and read fields in matching order.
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
import com.apple.android.music.playback.StoreFrontRequest
import com.apple.android.music.playback.SubscriptionRequest
import com.apple.android.music.playback.SubscriptionRequestSnapshot
import com.apple.android.music.playback.configuration.PlaybackStoreConfigurationImpl
import com.apple.android.music.playback.model.CursorMediaItemFactory
import com.apple.android.music.playback.model.PlayerMediaItem
import java.io.IOException
import java.io.ObjectInput
import java.io.ObjectOutput
import java.util.UnknownFormatFlagsException

internal class CatalogPlaybackQueueItemProvider : AbstractPlaybackQueueItemProvider {
    /**
     * Written by loadItems and read under the provider's monitor; volatile, so a reader on another
     * thread sees the latest list reference.
     */
    @Volatile
    @JvmField
    var items: MutableList<PlayerMediaItem>? = null
    /**
     * Takes precedence over items in lookups, and is set to null when the local query returns no
     * rows or when setAutoAdvance runs.
     */
    @Volatile
    @JvmField
    var cursor: Cursor? = null
    /**
     * Ids sent to the catalog. loadItems rejects null or empty with an IOException, and
     * writeToParcel needs the array to be non-null.
     */
    private var itemIds: Array<String>? = null
    /**
     * Becomes the request's itemCount: 0 selects lookup by itemIndex, 1 albums, 2 playlists and 3
     * stations; any other value makes loadItems throw.
     */
    private var containerIndex: Int = 0
    /**
     * Becomes the request's itemLimit when containerIndex is 0: 1 maps to songs and 2 to music
     * videos, while 0 or any other value throws.
     */
    private var itemIndex: Int = 0
    @Volatile
    private var containerId: String? = null
    /**
     * Returned as the playback type. In fillPlayerItem, a value of 2 stores containerId as a
     * string, and any other value parses it as a long.
     */
    @Volatile
    private var containerType: Int = 0
    private var playlistVersionHash: String? = null

    constructor() : super()

    /**
     * Copies the builder fields; featureName becomes the title and recommendationId the subtitle,
     * which fillPlayerItem later copies into the metadata.
     */
    constructor(builder: Builder) : super() {
        itemIds = builder.itemIds
        containerIndex = builder.containerIndex
        itemIndex = builder.itemIndex
        shuffleMode = builder.shuffleMode
        startIndex = builder.startItemIndex
        title = builder.featureName
        containerId = builder.containerId
        containerType = builder.containerType
        subtitle = builder.recommendationId
        playlistVersionHash = builder.playlistVersionHash
    }

    /**
     * Reads in the order writeToParcel writes: array length, strings, containerIndex, itemIndex,
     * containerId, containerType. The length comes first so the array can be allocated before
     * readStringArray fills it.
     */
    constructor(input: Parcel) : super(input) {
        itemIds = Array<String>(input.readInt()){""}
        input.readStringArray(itemIds!!)
        containerIndex = input.readInt()
        itemIndex = input.readInt()
        containerId = input.readString()
        containerType = input.readInt()
    }

    /**
     * With the defaults, both selectors are 0 and startItemIndex is -1, and the catalog request
     * path rejects that pair unless containers or items sets one.
     */
    class Builder {
        var itemIds: Array<String>? = null

        var containerId: String? = null
        var featureName: String? = null
        var playlistVersionHash: String? = null
        var recommendationId: String? = null
        var containerIndex: Int = 0
        var itemIndex: Int = 0
        var containerType: Int = 0
        var startItemIndex = -1
        var shuffleMode = 0
        /**
         * Uses type both as the container selector and as the container type, resets the item
         * selector to 0 and takes the first id as the container id. At least one id is needed, or
         * ids[0] throws. Example: containers(1, "42") requests albums for id 42.
         */
        fun containers(type: Int, vararg ids: String): Builder {
            containerIndex = type
            itemIndex = 0
            itemIds = arrayOf(*ids)
            containerId = ids[0]
            containerType = type
            return this
        }

        /**
         * Item lookup inside a known container: containerIndex goes to 0, so loadItems branches on
         * subscriptionItemType, for example 1 for songs or 2 for music videos.
         */
        fun items(
            subscriptionItemType: Int,
            containerType: Int,
            containerId: String?,
            vararg subscriptionItemIds: String
        ): Builder {
            this.containerType = containerType
            this.containerId = containerId
            containerIndex = 0
            itemIndex = subscriptionItemType
            itemIds = arrayOf(*subscriptionItemIds)
            return this
        }

        /**
         * Same item lookup, but the container id and type keep whatever values they already had.
         */
        fun items(subscriptionItemType: Int, vararg subscriptionItemIds: String): Builder {
            containerIndex = 0
            itemIndex = subscriptionItemType
            itemIds = arrayOf(*subscriptionItemIds)
            return this
        }

        fun playlistVersionHash(version: String?): Builder {
            playlistVersionHash = version
            return this
        }

        fun recommendationId(recommendationId: String?): Builder {
            this.recommendationId = recommendationId
            return this
        }

        fun featureName(featureName: String?): Builder {
            this.featureName = featureName
            return this
        }

        fun shuffleMode(shuffleMode: Int): Builder {
            this.shuffleMode = shuffleMode
            return this
        }

        fun startItemIndex(startItemIndex: Int): Builder {
            this.startItemIndex = startItemIndex
            return this
        }

        /**
         * Each call creates a new provider from the builder's current values.
         */
        fun build(): PlaybackQueueItemProvider {
            return CatalogPlaybackQueueItemProvider(this)
        }
    }

    /**
     * Cursor rows are tried first, and an index outside the cursor falls through to items. With a
     * 3-row cursor, index 5 is looked up in the list. Each cursor hit moves the shared cursor and
     * builds a new item from that row.
     */
    override fun getItemAtIndex(index: Int): PlayerMediaItem? {
        synchronized(this) {
            cursor?.let {
                if (index >= 0 && index < it.count) {
                    it.moveToPosition(index)
                    return CursorMediaItemFactory.create(it)
                }
            }
            items?.let {
                if (index >= 0 && index < it.count()) {
                    return it[index]
                }
            }
            return null
        }
    }

    /**
     * A non-null cursor's count wins even when a list is loaded, and the result is 0 when neither
     * source is set.
     */
    override fun getItemCount(): Int {
        synchronized(this) {
            cursor?.let {
                return it.count
            }
            items?.let {
                return it.count()
            }
            return 0
        }
    }

    /**
     * Drops the listener and the cursor, so later lookups see only items. When the flag is true
     * and a queue manager exists, the provider_media_item rows whose provider_id equals this
     * provider's position are deleted. Any exception from the delete is caught and not reported.
     */
    override fun setAutoAdvance(autoAdvance: Boolean) {
        listener = null
        cursor?.close()
        cursor = null
        if (autoAdvance) {
            super.queueManager?.let {
                try {
                    it.database.delete("provider_media_item", "provider_id = ?", arrayOf<String?>(position.toString()))
                } catch (exception: Exception) {
                }
            }
        }
    }

    override fun isSeekable(): Boolean {
        return true
    }

    override fun getPlaybackType(): Int {
        return containerType
    }

    override fun getSourceId(): String? {
        return containerId
    }

    /**
     * Loads the items and then sends message 1 to the handler, whether the rows came from the
     * cursor or from the catalog.
     */
    override fun loadItems() {
        // Checked before any query, so an empty selection fails as an IOException that wraps an
        // IllegalArgumentException.
        if (itemIds.isNullOrEmpty()) {
            throw IOException(IllegalArgumentException("Subscription item ids cannot be empty"))
        }
        cursor = CursorProvider(queueManager).createCursor(this)
        val cursorCount = cursor!!.count
        // An empty local result is discarded, so only the catalog path fills items.
        if (cursorCount == 0) {
            cursor?.close()
            cursor = null
            // Uses the configuration's storeFront when it is set. Otherwise it fetches one,
            // throwing IOException for a null response and the converted error when the returned
            // data is null or empty.
            val storeFrontId = (playerContext.playbackStoreConfiguration as PlaybackStoreConfigurationImpl).let {frontId -> frontId.storeFront?:StoreFrontRequest(playerContext, PlaybackJsonParser()).let {
                it.fetchStoreFront()
                it.buildResponse().let { response->
                    if (response == null) {
                        throw IOException("User Store Front response is null") }
                    else {response.data.let {
                        frontId ->
                        if (frontId.isNullOrEmpty()) {throw toErrorCondition(response.error) }
                        frontId
                    }
                }
                }
            }}
            // The snapshot carries containerIndex as itemCount and itemIndex as itemLimit, and
            // these two values choose the URL below.
            val requestSnapshot = SubscriptionRequestSnapshot(playerContext, SubscriptionRequest(playerContext, storeFrontId!!).apply {
                subscriptionItemIds = arrayOf<String?>(*itemIds!!)
                itemCount = containerIndex
                itemLimit = itemIndex
            } )
            val builder = StringBuilder()
            // Joins the ids with commas and no trailing comma, so ids a, b and c become "a,b,c".
            for (i2 in requestSnapshot.subscriptionItemIds.indices) {
                builder.append(requestSnapshot.subscriptionItemIds[i2])
                if (requestSnapshot.subscriptionItemIds.size - 1 > i2) {
                    builder.append(',')
                }
            }
            val builder2 =
                ApiRequestBuilder(requestSnapshot.playerContext, requestSnapshot.responseParser, false)
            // The path is catalog, storefront, then kind, with the ids, extend and hlsEncryption
            // query parameters; stations are the exception and get only ids.
            builder.toString().let{stringBuilder->
                val hashMapOf =
                    mapOf("ids" to stringBuilder, "extend" to "enhancedHlsWithMultipleDRMs", "hlsEncryption" to "CBC")
                requestSnapshot.itemCount.let {
                    // Example: containerIndex 0 with itemIndex 2 resolves to the music-videos
                    // path, while containerIndex 0 with itemIndex 0 throws
                    // IllegalArgumentException.
                    when (it) {
                        0->
                            requestSnapshot.itemLimit.let{limitCheck->
                                when (limitCheck) {
                                    0->throw IllegalArgumentException("type not specified")
                                    1->{
                                        builder2.urlBuilder.appendPath("catalog").appendPath(requestSnapshot.storeFront).appendPath(
                                            "songs"
                                        )
                                        builder2.withQueryParams(hashMapOf)
                                    }
                                    2->{
                                        builder2.urlBuilder.appendPath("catalog").appendPath(requestSnapshot.storeFront).appendPath(
                                            "music-videos"
                                        )
                                        builder2.withQueryParams(hashMapOf)
                                    }
                                    else-> throw UnknownFormatFlagsException("The container type and item type is unknown")
                                }
                            }
                        1->{
                            builder2.urlBuilder.appendPath("catalog").appendPath(requestSnapshot.storeFront).appendPath(
                                "albums"
                            )
                            builder2.withQueryParams(hashMapOf)
                        }
                        2->{
                            builder2.urlBuilder.appendPath("catalog").appendPath(requestSnapshot.storeFront).appendPath(
                                "playlists"
                            )
                            builder2.withQueryParams(hashMapOf)
                        }
                        // Stations use a different root segment and skip the shared query map.
                        3-> builder2.urlBuilder.appendPath("stations").appendPath(requestSnapshot.storeFront).appendQueryParameter("ids",stringBuilder)
                        else->throw UnknownFormatFlagsException("The container type and item type is unknown")
                    }
                }
            }
            // The response is read right after execute returns.
            val request = builder2.build()
            request.execute()
            val mediaApiResponse = request.response
            val responseData = mediaApiResponse?.data
            val responseError = mediaApiResponse?.error
            var catalogResponse: CatalogResponse? = null
            // A data payload takes priority over an error. Data that is not a CatalogEntity, or
            // that has no containers, leaves catalogResponse null.
            if (responseData != null) {
                val catalogEntity = responseData as? CatalogEntity
                val containersById = catalogEntity?.containersById
                if (!containersById.isNullOrEmpty()) {
                    catalogResponse = CatalogResponse(containersById, null)
                }
            } else if (responseError != null) {
                catalogResponse = CatalogResponse(
                    null,
                    BaseMediaApiError(responseError.errorType, responseError.title, responseError.message)
                )
            }
            // Reached when there is neither data nor error, or when the data could not be used.
            if (catalogResponse == null) {
                throw IOException("Catalog Data Response is null")
            }
            val dataNotNull = catalogResponse.data
            // Only the error branch above builds a response without data, so its error is
            // converted and thrown here.
            if (dataNotNull.isNullOrEmpty()) {
                throw toErrorCondition(catalogResponse.error)
            }
            val ids = itemIds!!
            // With a single id, that entry's list is used directly; if the id is absent from the
            // map, items keeps its previous value.
            if (ids.size == 1) {
                val itemsResponse = dataNotNull[ids[0]] as ItemsResponse?
                if (itemsResponse != null) {
                    items = itemsResponse.items
                }
            } else {
                // With several ids, the lists are merged in the given order and ids missing from
                // the response are skipped. The list is assigned to items before it is filled.
                val allItems = ArrayList<PlayerMediaItem>(ids.size)
                items = allItems
                for (itemId in ids) {
                    val itemsResponse = dataNotNull[itemId] as ItemsResponse?
                    if (itemsResponse != null) {
                        allItems.addAll(itemsResponse.items)
                    }
                }
            }
            // Follow-up work is queued only when at least one item was found.
            items?.let {
                if (!it.isEmpty()) {
                    executor.submit(CatalogPendingItemsTask(this))
                }
            }
        }
        // Sent on every successful return, including when the cursor already had rows.
        handler.sendEmptyMessage(1)
    }

    /**
     * Runs the base fill, then adds the container and subscription ids for the item at that
     * position. An out-of-range position gets only the base fill.
     */
    override fun fillPlayerItem(mediaItemMetadata: MediaItemMetadata, position: Int) {
        super.fillPlayerItem(mediaItemMetadata, position)
        getItemAtIndex(position)?.let { playerMediaItem ->
            val containerIdStr = containerId
            // When containerType is not 2, the container id must be numeric or toLong throws
            // NumberFormatException; a null id leaves storeId unset.
            if (containerType != 2) {
                if (containerIdStr != null) {
                    mediaItemMetadata.storeId = containerIdStr.toLong()
                }
            } else {
                mediaItemMetadata.containerId = containerIdStr
            }
            // The item's subscription store id follows the same numeric rule.
            playerMediaItem.subscriptionStoreId?.let {
                mediaItemMetadata.subscriptionStoreId = it.toLong()
            }
            mediaItemMetadata.subtitle = subtitle
        }
    }

    /**
     * Reads itemIds, containerIndex and itemIndex after the base fields, in the order
     * writeExternal writes them.
     */
    override fun readExternal(objectInput: ObjectInput) {
        super.readExternal(objectInput)
        itemIds = objectInput.readObject() as Array<String>?
        containerIndex = objectInput.readInt()
        itemIndex = objectInput.readInt()
    }

    override fun writeExternal(objectOutput: ObjectOutput) {
        super.writeExternal(objectOutput)
        objectOutput.writeObject(itemIds)
        objectOutput.writeInt(containerIndex)
        objectOutput.writeInt(itemIndex)
    }

    /**
     * The length is written before the strings because the Parcel constructor needs it to size the
     * array, and itemIds must be non-null here.
     */
    override fun writeToParcel(destination: Parcel, flags: Int) {
        super.writeToParcel(destination, flags)
        destination.writeInt(itemIds!!.size)
        destination.writeStringArray(itemIds)
        destination.writeInt(containerIndex)
        destination.writeInt(itemIndex)
        destination.writeString(containerId)
        destination.writeInt(containerType)
    }

    companion object {
        private const val serialVersionUID = 1L

        /**
         * Used by the platform to rebuild the provider from a Parcel through the Parcel
         * constructor.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<CatalogPlaybackQueueItemProvider> = CatalogItemProviderCreator()
    }
}
