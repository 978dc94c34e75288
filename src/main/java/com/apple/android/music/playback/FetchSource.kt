/*
 * Base queue item provider that fills a playback queue from fetched tracks or a single stream
 * item. It stores the items in the queue manager's database and reads them back through a Cursor.
 * loadItems builds the cursor, may seed it with the stream item, creates a loader and starts a
 * fetch; the loader answers through the FetchListener callbacks, which feed setItems, and setItems
 * inserts rows, swaps the cursor and signals the handler. stop, incrementPlayCount and
 * setCurrentIndex go through refreshLoader, which may fetch more. Most state is guarded by the
 * provider's own monitor, and setAutoAdvance releases the cursor, listener and coroutine scope.
 */
package com.apple.android.music.playback

import android.database.Cursor
import android.os.Parcel
import com.apple.android.music.playback.model.CursorMediaItemFactory
import com.apple.android.music.playback.model.PlayerMediaItem
import com.apple.android.music.playback.model.PlayerQueueItem
import com.apple.android.music.playback.model.RadioMediaItem
import com.apple.android.music.playback.player.MediaPlayerContext
import com.apple.android.music.playback.queue.AbstractPlaybackQueueItemProvider
import com.apple.android.music.playback.queue.AutoPlayPlaybackQueueItemProvider
import com.apple.android.music.playback.queue.PlaybackQueueManager
import java.io.ObjectInput
import java.io.ObjectOutput
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel

/**
 * The three index fields must match whatever insertItems and createCursor store for this provider.
 */
abstract class FetchSource : AbstractPlaybackQueueItemProvider, FetchConfiguration, FetchListener, RadioStationController {
    /**
     * Created at the end of loadItems and cancelled in setAutoAdvance.
     */
    private var coroutineScope: PlaybackCoroutineScope? = null

    /**
     * This provider's rows read back from the queue database. setItems and loadItems replace it,
     * and it is null before loading and after release.
     */
    @Volatile
    protected var cursor: Cursor? = null

    /**
     * Saved by writeExternal but not written to a Parcel.
     */
    private var currentIndex = 0

    /**
     * Handed to whichever loader loadItems creates.
     */
    protected var fetchResult: FetchResult? = null

    private var fetchMode = 0

    /**
     * Comes from the builder or is created in loadItems; refreshLoader and loadItems dereference
     * it with !!.
     */
    private var loader: FetchLoader? = null

    /**
     * Target count of this provider's items in the current and upcoming queue. countRemaining
     * subtracts from it, and getTrackLimit reports it.
     */
    private var maxCount = 0

    /**
     * False until the first setItems or setRadioItem. It decides whether setItems sends message 1
     * or 3, and loadItems resets it.
     */
    private var notified = false

    private var providerSourceId: String? = null

    private var restricted = false

    private var retainable = false

    /**
     * True when the builder asked to play only its start item, which then becomes streamItem.
     */
    private var singleItem = false

    private var sourceKind: SourceKind? = null

    private var sourceLabel: String? = null

    private var sourceType = 0

    private var sourceUrl: String? = null

    private var startOffset = 0

    protected var streamItem: PlayableMediaItem? = null

    /**
     * Keyed by subscription store id. fillPlayerItem copies a matching value into the item
     * metadata.
     */
    private var subscriptionMap = HashMap<Any?, Any?>()

    private var usesQueue = false

    constructor() : super() {
        restricted = false
        subscriptionMap = HashMap()
    }

    /**
     * A containerType of 3 turns off both usesQueue and singleItem. maxCount always starts at 3
     * here.
     */
    constructor(queueItemProviderBuilder: QueueItemProviderBuilder) : super() {
        restricted = false
        providerSourceId = queueItemProviderBuilder.sourceId
        playbackStoreId = queueItemProviderBuilder.playbackStoreId
        title = queueItemProviderBuilder.title
        subtitle = queueItemProviderBuilder.subtitle
        subscriptionMap = HashMap()
        usesQueue = queueItemProviderBuilder.containerType != 3
        singleItem = queueItemProviderBuilder.containerType != 3 && queueItemProviderBuilder.hasStartItem && queueItemProviderBuilder.startItemOnly
        if (singleItem) {
            streamItem = queueItemProviderBuilder.startItem
        }
        sourceType = queueItemProviderBuilder.sourceType
        maxCount = 3
        startOffset = 0
        notified = false
        loader = queueItemProviderBuilder.loader
        // Any loader supplied by the builder marks the source as LOCAL.
        if (loader != null) {
            loader!!.getSourceKind()
            sourceKind = SourceKind.LOCAL
        }
        fetchMode = queueItemProviderBuilder.fetchMode
        restricted = queueItemProviderBuilder.contentRestricted
        sourceUrl = queueItemProviderBuilder.sourceUrl
        retainable = queueItemProviderBuilder.retainable
    }

    override fun isLoading(): Boolean = true

    override fun getTotalItems(): Int = -1

    override fun getShuffleMode(): Int {
        return 0
    }

    fun getProviderType(): Int {
        return 3
    }

    /**
     * Reads the fields in the same order writeToParcel writes them after the superclass part.
     * sourceUrl and currentIndex are not carried in a parcel, and sourceKind comes back as an
     * index into SourceKind.values(), so the value written must be that index.
     */
    constructor(parcel: Parcel) : super(parcel) {
        restricted = false
        providerSourceId = parcel.readString()
        usesQueue = parcel.readInt() == 1
        singleItem = parcel.readInt() == 1
        streamItem = parcel.readParcelable(javaClass.classLoader)
        subscriptionMap = HashMap()
        maxCount = parcel.readInt()
        sourceLabel = parcel.readString()
        startOffset = parcel.readInt()
        sourceType = parcel.readInt()
        fetchMode = parcel.readInt()
        sourceKind = SourceKind.values()[parcel.readInt()]
        restricted = parcel.readInt() == 1
        retainable = parcel.readInt() == 1
    }

    /**
     * Only gives the loader a chance to fetch more; nothing is released here, unlike
     * setAutoAdvance.
     */
    override fun stop(discard: Boolean) {
        refreshLoader()
    }

    fun getMaxCount(): Int {
        return maxCount
    }

    /**
     * Returns 3 only when sourceUrl is set and the cursor has at least one row, excluding a single
     * row with singleItem; otherwise it returns defaultType. For example, two rows with a
     * sourceUrl give 3, while one row with singleItem gives defaultType.
     */
    override fun getPlaybackType(): Int {
        val itemCount = getItemCount()
        val isStreamSource = sourceUrl != null

        return if (itemCount == 0 || itemCount == 1 && singleItem || !isStreamSource) {
            defaultType
        } else 3
    }

    /**
     * Each bump of the play count may trigger another fetch through refreshLoader.
     */
    override fun incrementPlayCount() {
        playCount++
        refreshLoader()
    }

    /**
     * Writes under the provider's lock after the superclass fields, in the order the Parcel
     * constructor reads them.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)

        synchronized(this) {
            parcel.writeString(providerSourceId)
            parcel.writeInt(if (usesQueue) 1 else 0)
            parcel.writeInt(if (singleItem) 1 else 0)
            parcel.writeParcelable(streamItem, 0)
            parcel.writeInt(maxCount)
            parcel.writeString(sourceLabel)
            parcel.writeInt(startOffset)
            parcel.writeInt(sourceType)
            parcel.writeInt(fetchMode)
            parcel.writeInt(sourceKind?.value ?: 0)
            parcel.writeInt(if (restricted) 1 else 0)
            parcel.writeInt(if (retainable) 1 else 0)
        }
    }

    /**
     * Unlike the parcel form, this includes sourceUrl, currentIndex and subscriptionMap but leaves
     * out usesQueue, singleItem and streamItem. readExternal must read the fields in this same
     * order.
     */
    override fun writeExternal(output: ObjectOutput?) {
        super.writeExternal(output)

        synchronized(this) {
            output!!.writeObject(providerSourceId)
            output.writeObject(sourceUrl)
            output.writeInt(currentIndex)
            output.writeObject(subscriptionMap)
            output.writeInt(maxCount)
            output.writeObject(sourceLabel)
            output.writeInt(startOffset)
            output.writeInt(sourceType)
            output.writeInt(fetchMode)
            output.writeInt(sourceKind?.value ?: 0)
            output.writeBoolean(restricted)
            output.writeBoolean(retainable)
        }
    }

    /**
     * Reads in writeExternal's order. The map cast is unchecked, and sourceKind is restored as an
     * index into SourceKind.values().
     */
    override fun readExternal(objectInput: ObjectInput?) {
        super.readExternal(objectInput)

        synchronized(this) {
            providerSourceId = objectInput!!.readObject() as String?
            sourceUrl = objectInput.readObject() as String?
            currentIndex = objectInput.readInt()
            subscriptionMap = objectInput.readObject() as HashMap<Any?, Any?>
            maxCount = objectInput.readInt()
            sourceLabel = objectInput.readObject() as String?
            startOffset = objectInput.readInt()
            sourceType = objectInput.readInt()
            fetchMode = objectInput.readInt()
            sourceKind = SourceKind.values()[objectInput.readInt()]
            restricted = objectInput.readBoolean()
            retainable = objectInput.readBoolean()
        }
    }

    /**
     * New rows are appended after the current cursor count, so their positions continue from the
     * existing items. An insert result of -1 sends message 2 and leaves the old cursor in place.
     * After a rebuild, the first call since loading sends message 1 and sets notified; later calls
     * send message 3 only when items were added, and send nothing for an empty list.
     */
    override fun setItems(items: List<*>) {
        synchronized(this) {
            items.size
            val cursorProvider = CursorProvider(queueManager)
            if (!items.isEmpty()) {
                val newCursor = cursorProvider.insertItems(this,
                    items,
                    if (cursor == null) 0 else cursor!!.count
                )
                if (newCursor == -1) {
                    items.size
                    handler.sendEmptyMessage(2)
                    return
                }
            }
            // The old cursor is closed after a good insert, or with no items, before it is replaced.
            cursor?.close()
            cursor = cursorProvider.createCursor(this)
            cursor?.count
            if (notified && !items.isEmpty()) {
                handler.sendEmptyMessage(3)
            } else if (!notified) {
                notified = true
                handler.sendEmptyMessage(1)
            }
        }
    }

    override fun getCurrentIndex(): Int {
        return currentIndex
    }

    override fun readContext(): MediaPlayerContext? {
        return playerContext
    }

    fun readSourceId():String? {
        return providerSourceId
    }

    fun readSourceType():Int  {
        return sourceType
    }

    fun readSourceUrl():String? {
        return sourceUrl
    }

    fun hasRadioItem():Boolean {
        return streamItem is RadioMediaItem
    }

    /**
     * Returns 0 when there is no cursor, as before loadItems or after setAutoAdvance.
     */
    override fun getItemCount(): Int {
        synchronized(this) {
            return if (cursor == null) 0 else cursor!!.count
        }
    }

    /**
     * Returns null when there is no cursor, the cursor is closed, the index is outside 0 until
     * count, the move fails, or building the item throws. Otherwise it builds the item from the
     * current row under the provider's lock and flags it when this is the auto-play provider.
     */
    override fun getItemAtIndex(index: Int): PlayerMediaItem? {
        synchronized(this) {
            if (cursor != null) {
                try {
                    if (cursor!!.isClosed) {
                        return null
                    }
                    if (index < 0 || index >= cursor!!.count) {
                        cursor.toString()
                        if (cursor == null) {
                            return null
                        }
                        cursor!!.count
                        return null
                    }
                    if (!cursor!!.moveToPosition(index)) {
                        return null
                    }
                    val playerMediaItem = CursorMediaItemFactory.create(cursor!!)
                    playerMediaItem.isAutoPlayItem = this is AutoPlayPlaybackQueueItemProvider
                    return playerMediaItem
                } catch (exception: java.lang.Exception) {
                    exception.message
                    return null
                }

            }
        }
        return null
    }


    override fun getSourceId(): String? {
        synchronized(this) {
            return providerSourceId
        }
    }

    override fun getPlaybackMode(): Int {
        return fetchMode
    }

    override fun isContentRestricted(): Boolean {
        return restricted
    }

    /**
     * Stores the index and calls refreshLoader while still holding the lock.
     */
    override fun setCurrentIndex(currentIndex: Int) {
        synchronized(this) {
            this.currentIndex = currentIndex
            refreshLoader()
        }
    }

    /**
     * The cursor is built before anything else. If it has no rows and a stream item exists, that
     * item is inserted at position 0 and the cursor is reopened so that getItemCount counts it. A
     * -1 insert result sends message 2 and returns before any loader is set up.
     */
    override fun loadItems() {
        synchronized(this) {
            val cursorProvider = CursorProvider(queueManager)
            cursor = cursorProvider.createCursor(this)
            if (cursor != null && cursor!!.count == 0 && streamItem != null) {
                if (cursorProvider.insertItems(this, listOf(streamItem!!), 0) == -1) {
                    handler.sendEmptyMessage(2)
                    return
                }
                cursor!!.close()
                cursor = cursorProvider.createCursor(this)
            }
        }
        // Reset outside the lock so that the next setItems after loading sends message 1.
        notified = false
        if (loader == null) {
            // defaultType 6 selects ConfigInfoRequestManager; any other value selects
            // StationTracksLoader.
            loader = if (defaultType == 6) {
                ConfigInfoRequestManager(
                    this,
                    fetchResult,
                    executor
                )
            } else {
                StationTracksLoader(
                    this,
                    fetchResult, executor
                )
            }
        }
        // A null sourceKind defaults to LOCAL here.
        if (sourceKind == null) {
            loader!!.getSourceKind()
            sourceKind = SourceKind.LOCAL
        }
        // The listener is attached before fetchItems, so results come back to this provider. A
        // fetch starts only for a LOCAL source that is not content restricted.
        loader!!.setListener(this)
        loader!!.getSourceKind()
        if (SourceKind.LOCAL == sourceKind && !restricted) {
            loader!!.fetchItems()
        }
        coroutineScope = PlaybackCoroutineScope(Dispatchers.Default)
        prepare()
    }

    /**
     * Always sends message 1 and sets notified, so a later setItems with items sends message 3.
     */
    fun setRadioItem(radioMediaItem: RadioMediaItem?) {
        synchronized(this) {
            streamItem = radioMediaItem
            notified = true
            handler.sendEmptyMessage(1)
        }
    }

    /**
     * Counts this provider's items among the current and upcoming queue items, then returns how
     * many more are needed to reach maxCount, never less than zero. An item belongs to this
     * provider when the upper 32 bits of its playbackQueueId equal position, and upcoming items in
     * the queue section are skipped. Example: with maxCount 3, a playable current item of ours and
     * one upcoming item of ours give 3 - 2 = 1.
     */
    fun countRemaining(): Int {
        val currentItem: PlayerQueueItem? = queueManager!!.getItemAtIndex(queueManager!!.currentIndex)
        var i = if (currentItem != null && (currentItem.playbackQueueId shr 32).toInt() == position) 1 else 0
        // The queue manager is read before the provider's lock is taken; only the final adjustment
        // runs under the lock.
        val `iterator` = queueManager!!.getUpcomingItems().iterator()
        while (`iterator`.hasNext()) {
            val queueItem: PlayerQueueItem? = `iterator`.next()
            if (queueItem != null && (queueItem.playbackQueueId shr 32).toInt() == position && !queueItem.isInQueueSection) {
                i++
            }
        }
        synchronized(this) {
            // A current item that is not playable content lowers the count by one.
            if (currentItem != null && !currentItem.item.isPlayableContent) {
                i--
            }
            return Math.max(0, maxCount - i)

        }
    }

    fun setProviderSourceId(sourceId:String?) {
        synchronized(this) {

            this.providerSourceId = sourceId
        }
    }

    fun setSubscriptionMap(map:Map<*, *> ) {
        synchronized(this) {
            this.subscriptionMap = HashMap<Any?, Any?>(map)
        }
    }

    /**
     * Sets the source URL, the source id and mode 1. subscriptionStoreId becomes the item's
     * subscription id parsed as a Long, or 0 when there is no item or no id; subscriptionInfo is
     * copied only when the map has that id. An id that is not numeric makes toLong throw
     * NumberFormatException.
     */
    override fun fillPlayerItem(metadata: MediaItemMetadata, position: Int) {
        super.fillPlayerItem(metadata, position)
        synchronized(this) {
            metadata.sourceUrl = sourceUrl
            metadata.sourceId = providerSourceId
            metadata.sourceMode = 1
            val playerItem = getItemAtIndex(position)
            val subscriptionId = playerItem?.subscriptionStoreId
            var l: Long = 0
            if (playerItem != null && subscriptionId != null) {
                l = subscriptionId.toLong()
                if (subscriptionMap.containsKey(subscriptionId)) {
                    metadata.subscriptionInfo = subscriptionMap[subscriptionId] as Map<*, *>?
                }
            }

            metadata.subscriptionStoreId = l
        }
    }

    /**
     * Releases the provider. Clearing the listener makes isExhausted return true, and the cursor
     * is closed and dropped. When deleteStoredItems is set, this provider's rows in
     * provider_media_item, keyed by position, are deleted, and a failed delete is ignored. The
     * coroutine scope is cancelled last.
     */
    override fun setAutoAdvance(deleteStoredItems:Boolean) {
        synchronized(this) {

            this.listener = null
            val cursor = this.cursor
            if (cursor != null) {
                cursor.close()
                this.cursor = null
            }
            if (deleteStoredItems) {
                val queueManager = this@FetchSource.queueManager
                if (queueManager != null) {
                    try {
                        queueManager.getDatabase().delete(
                            "provider_media_item",
                            "provider_id = ?",
                            arrayOf<String?>(position.toString())
                        )
                    } catch (ignored: Exception) {
                        // Failing to clear the stored items is not fatal.
                    }
                }
            }
            coroutineScope?.let { it.scope.cancel("Provider released") }

            return
        }
    }

    /**
     * Subclasses override this. It chooses the loader in loadItems, is the value of getFetchType,
     * and is the fallback of getPlaybackType.
     */
    open val defaultType:Int
    get() {
        return 1
    }

    /**
     * Fetches only when the source is LOCAL and this is either not the auto-play provider or
     * continuous playback mode is 2. Both queueManager and loader must already be set.
     */
    fun refreshLoader() {
        val isInAutoPlayMenu = this is AutoPlayPlaybackQueueItemProvider
        val isStreamSource = queueManager!!.getContinuousPlaybackMode() == 2
        loader!!.getSourceKind()
        val isLocalSource = com.apple.android.music.playback.SourceKind.LOCAL === sourceKind
        if (isInAutoPlayMenu && !isStreamSource || !isLocalSource) {
            return
        }
        loader!!.fetchItems()
    }

    @Volatile
    override var stationIdOverride: String? = null

    /**
     * Filled by onMetadata; stationHash reads its stationHash key under the provider's lock.
     */
    protected val stationMetadataById = HashMap<Any?, Any?>()

    override val stationId: String?
        get() = providerSourceId

    override val stationHash: String?
        get() = synchronized(this) { stationMetadataById["stationHash"] as String? }

    override val isLiveStation: Boolean
        get() = false

    override val playbackQueue: PlaybackQueueManager
        get() = queueManager

    override fun getFetchType(): Int = defaultType

    /**
     * Each fetch asks for only as many items as countRemaining reports.
     */
    override fun getItemLimit(): Int = countRemaining()

    override fun getTrackLimit(): Int = maxCount

    override fun getRetryCount(): Int = 3

    /** A released provider has no listener and fetches no more. */
    override fun isExhausted(): Boolean = listener == null

    override fun onStationId(stationId: String?) {
        stationIdOverride = stationId
    }

    override fun onMetadata(metadata: LinkedHashMap<*, *>) {
        synchronized(this) { stationMetadataById.putAll(metadata) }
    }

    /**
     * Loader callbacks: a stream item goes through setRadioItem, and track or config results go
     * through setItems.
     */
    override fun onStreamItem(item: RadioMediaItem?) = setRadioItem(item)

    override fun onTracksFetched(tracks: List<Track>) = setItems(tracks)

    fun onConfigFetched(items: List<*>) = setItems(items)
}
