/*
 * Keeps a playback queue as an ordered table of packed item keys and resolves each key lazily to a
 * media item through the provider that owns it. The three Handlers all use this object as their
 * callback, so every message code goes through one handleMessage. In practice, changes to the
 * queue are posted to the playback thread, and notifications go to listeners through
 * listenerHandler. Queue state (queueOrder, providers, itemCache, currentIndex, playOrderState,
 * cachedList) is read and written under synchronized(this). A provider is started by
 * setupProvider, reports back through setupProviderFinish or providerError, and then has its keys
 * inserted by addProviderItems. restoreState blocks on restoreLock until the restore path opens
 * it. Shuffling builds a separate order and cache and swaps them in through applyQueueOrder, while
 * stateToBundle and writeStateToBundle write the fields that restoreFromBundle and
 * restoreStateFromBundle read back in the same order.
 */
package com.apple.android.music.playback.queue

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle
import android.os.ConditionVariable
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import android.util.LongSparseArray
import android.util.LruCache
import android.util.Pair
import android.util.Range
import android.util.SparseArray
import androidx.core.util.Consumer
import com.apple.android.music.playback.BackwardIndexSequence
import com.apple.android.music.playback.BenignPlaybackException
import com.apple.android.music.playback.FlavorModes
import com.apple.android.music.playback.ForwardIndexSequence
import com.apple.android.music.playback.IndexSequence
import com.apple.android.music.playback.IndexTable
import com.apple.android.music.playback.MediaUriUtils
import com.apple.android.music.playback.MessageExtras
import com.apple.android.music.playback.NetworkUnavailableException
import com.apple.android.music.playback.PlaybackConfiguration
import com.apple.android.music.playback.QueueDatabaseHelper
import com.apple.android.music.playback.QueueDatabaseProvider
import com.apple.android.music.playback.QueueEmptyEvent
import com.apple.android.music.playback.QueueItemWrapper
import com.apple.android.music.playback.QueueOrderState
import com.apple.android.music.playback.QueuePersistence
import com.apple.android.music.playback.QueueRepeatControl
import com.apple.android.music.playback.configuration.PlaybackStoreConfigurationImpl
import com.apple.android.music.playback.model.PlayerMediaItem
import com.apple.android.music.playback.model.PlayerQueueItem
import com.apple.android.music.playback.player.MediaPlayerContext
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.Objects
import java.util.UUID
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/*
 * Implementation of a playback queue.
 * Item keys hold the provider id in the upper 32 bits and the provider item index in the lower 32 bits.
 */
class PlaybackQueueManagerImpl @JvmOverloads constructor(@JvmField val context: MediaPlayerContext,
                                                         contextLooper: Handler,
                                                         listenerLooper: Handler,
                                                         initialFlags: Int = 0)
    : PlaybackQueueManager, PlaybackQueueProviderListener, QueueRepeatControl, QueueDatabaseProvider, Handler.Callback, ThreadFactory
{
    // Written only by onConfigurationChanged, which receives it from the autoplay callback
    // registered in registerConfigurationCallback.
    @JvmField var configEnabled = false
    @JvmField var providerTitle: String? = null
    // A continuous playback mode waiting to be applied: onConfigurationChanged stores 2 here while
    // the mode is 1, updateContinuousPlayback copies it into continuousPlaybackMode when called
    // with restore set, and a non-restore call discards it.
    @JvmField var pendingPlaybackMode = 0
    @JvmField var currentProvider: PlaybackQueueItemProvider? = null
    // The PlaybackQueueState most recently sent out with MSG_DISPATCH_STATE_CHANGED by
    // updateContinuousPlayback; its enabled flag is later set to true when continuous playback is
    // turned off and to false when a new request is not dispatched.
    @JvmField var pendingCheck: PlaybackQueueState? = null

    @JvmField val storeConfig: PlaybackConfiguration = context.playbackStoreConfiguration

    init {
        // Property initializers and init blocks run top to bottom, so the component is registered
        // before any of the fields below are assigned.
        context.registerComponent(this)
    }

    // Fixed at 127, so every bit tested in this class from 0x01 through 0x40 is set, each guarded
    // MSG_DISPATCH_APPLY_UPDATE is sent, and the 0x80 test in setupProvider never passes.
    @JvmField val flags = 127
    @JvmField var dbHelper = QueueDatabaseHelper(context)
    // The second argument is the thread priority; 10 is the value of
    // Process.THREAD_PRIORITY_BACKGROUND.
    @JvmField val handlerThread = HandlerThread("PlaybackQueueManager:Handler", 10)

    init {
        // The thread must be started before playbackHandler is built on the next field, because
        // HandlerThread.getLooper returns null for a thread that is not alive.
        handlerThread.start()
    }

    // All three handlers pass this object as their callback, so a message code is handled the same
    // way whichever handler it is posted to; only the looper it runs on differs.
    @JvmField val playbackHandler = Handler(handlerThread.looper, this)
    // Every pooled thread is created through newThread, so each carries the same thread name; the
    // pool is handed to each provider in its start call.
    @JvmField val executor: ExecutorService = Executors.newCachedThreadPool(this)
    // Nothing is posted here; its pending messages are only cleared in release and
    // handlePlayOrderChange.
    @JvmField val contextHandler = Handler(contextLooper.looper, this)
    @JvmField val listenerHandler = Handler(listenerLooper.looper, this)
    // Dispatch loops iterate this set on the listener thread while addListener and removeListener
    // may run elsewhere; a copy-on-write set iterates over a snapshot and does not throw
    // ConcurrentModificationException, and adding a listener twice keeps one entry.
    @JvmField val listeners = CopyOnWriteArraySet<PlaybackQueueListener>()
    // -1 means no ids have been issued or restored yet, and startRestoredProviders lifts it to 0.
    // setupProvider takes incrementAndGet, so the first id is 0 from -1 or 1 from 0. When the
    // counter reaches 2147483645 it is reset to 0 before incrementing, so issued ids never pass
    // 2147483645.
    @JvmField val providerIdCounter = AtomicInteger(-1)
    // Closed by restoreState and opened by whichever restore path ends first:
    // startRestoredProviders with no providers, resetState, the last loading provider in
    // setupProviderFinish, or providerError.
    @JvmField val restoreLock = ConditionVariable()

    @JvmField var queueOrder = IndexTable()
    // Holds the order from before shuffle so applyShuffleMode can rebuild it when shuffle is
    // turned off; it is reset to an empty table when shuffle is turned off or cancelled by an
    // insert after the current item.
    @JvmField var originalOrder = IndexTable()
    @JvmField var providers = SparseArray<PlaybackQueueItemProvider>()
    // Wrappers built by getItemAtIndex, keyed by item key. A wrapper's played flag is fixed when
    // it is built, so code that changes playOrderState evicts the affected keys.
    @JvmField var itemCache = LruCache<Long, PlayerQueueItem>(256)
    // The largest number of items getItemsFromIndex returns for the upcoming list, and also the
    // distance from the current index within which an insert or update clears cachedList.
    @JvmField val cacheSize = 100
    // The upcoming list from the current index, built lazily by getUpcomingItems; every change
    // that may alter what follows the current item sets it to null.
    @JvmField var cachedList: ArrayList<PlayerQueueItem?>? = null
    @JvmField var currentIndex = -1
    @JvmField var repeatMode = 0
    @JvmField var shuffleMode = 0
    // Only 1, 2 and 3 are assigned: updateContinuousPlayback sets 2 when enabled and 1 when
    // disabled, and replaces a non-1 value with 2 or 3 according to canAutoplay.
    @JvmField var continuousPlaybackMode = 1

    @JvmField val storage = QueuePersistence(context, this)

    // Providers started by setupProvider that have not reached setupProviderFinish yet, keyed by
    // provider position and paired with the add mode to use once they finish.
    @JvmField val pendingProviders = SparseArray<Pair<PlaybackQueueItemProvider, Int>>()
    // Restored providers started by startRestoredProviders; when the last one leaves through
    // setupProviderFinish or providerError, the restore is complete and restoreLock opens.
    @JvmField val loadingProviders = ArrayList<PlaybackQueueItemProvider>()
    // Filled by handlePlayOrderChange for mode 7, mapping the key that was current to a key with
    // the new provider's id and item index 0, and read by getIndexOfRemappedItemId.
    @JvmField val remappedItems = LongSparseArray<Long>(4)

    @JvmField var queueUuid: UUID? = null

    // The range of queue indexes counted as played; getItemAtIndex reads it to set each wrapper's
    // played flag.
    @JvmField var playOrderState = QueueOrderState()
    // The played range put aside while shuffle is on; turning shuffle off restores it into
    // playOrderState and resets this to (-1, -1).
    @JvmField var savedRange: Pair<Int, Int> = Pair(-1, -1)

    init {
        // Gives the store configuration a callback into onConfigurationChanged; by this point
        // every field above has been initialized.
        registerConfigurationCallback()
    }

    // The move is applied on the playback thread by handleMoveItem: the moved id travels in the
    // message extras and the target id with the mode travel as a Pair in obj.
    fun moveItem(mode: Int, itemId: Long, targetItemId: Long) {
        val message = playbackHandler.obtainMessage(MSG_MOVE_ITEM)
        MessageExtras.setLong(message, itemId)
        message.obj = Pair.create(targetItemId, mode)
        message.sendToTarget()
    }

    // Repeat mode 1 returns the same index, so the current item plays again; any other mode goes
    // to the next playable index, wrapping only when repeat is not 0.
    override fun getNextPlaybackIndex(index: Int): Int {
        synchronized(this) {
            if (getRepeatMode() == 1) {
                return index
            }
            return nextPlayableIndex(index)
        }
    }

    // Editing depends only on the current provider; with no current provider nothing can be
    // removed or moved.
    override fun canEdit(): Boolean {
        val provider = currentProvider ?: return false
        return provider.isEditable()
    }

    override fun getTitleAtIndex(index: Int): String? {
        synchronized(this) {
            if (index >= 0 && index < queueOrder.size) {
                // The upper 32 bits of the key pick the provider; an unknown id gives a null
                // title.
                val providerId = (queueOrder.get(index) shr 32).toInt()
                return providers.get(providerId)?.title
            }
            return null
        }
    }

    // Modes 1, 5 and 6 are always accepted, and setupProvider treats them as starting a new queue.
    // Mode 10 needs a non-empty played range to insert after. Any other mode is accepted when
    // there is no current provider, or else only if that provider accepts the mode.
    fun canAddWithMode(mode: Int): Boolean {
        if (mode != 1 && mode != 5 && mode != 6) {
            if (mode == 10) {
                return !playOrderState.isEmpty()
            }
            val provider = currentProvider ?: return true
            if (!provider.acceptsMode(mode)) {
                return false
            }
        }
        return true
    }

    // With repeat off, out-of-range indexes clamp to the ends; with repeat on they wrap. For a
    // queue of 5: -1 gives 0 without repeat and 4 with it, and 7 gives 4 without repeat and 2 with
    // it.
    fun normalizeIndex(index: Int): Int {
        synchronized(this) {
            val numberItemsInQueue = queueOrder.size

            return if (index < 0) {
                if (getRepeatMode() == 0) {
                    0
                } else {
                    (index + numberItemsInQueue) % numberItemsInQueue
                }
            } else if (index >= numberItemsInQueue) {
                if (getRepeatMode() == 0) {
                    numberItemsInQueue - 1
                } else {
                    index % numberItemsInQueue
                }
            } else {
                index
            }
        }
    }

    // The repeat mode is read first through getRepeatMode, which takes the same monitor, and then
    // passed to the version of nextPlayableIndex that works on explicit tables.
    fun nextPlayableIndex(index: Int): Int {
        val mode = getRepeatMode()
        synchronized(this) {
            return nextPlayableIndex(index, mode, queueOrder, providers, itemCache)
        }
    }

    override fun getCurrentIndex(): Int {
        synchronized(this) {
            return currentIndex
        }
    }

    override fun getItemAtIndex(index: Int): PlayerQueueItem? {
        synchronized(this) {
            return getItemAtIndex(index, queueOrder, providers, itemCache)
        }
    }

    override fun getItemCount(): Int {
        synchronized(this) {
            return queueOrder.size
        }
    }

    override fun getQueueUUID(): UUID? {
        return queueUuid
    }

    // While the current provider is still loading, repeat is reported as 0, so index navigation
    // does not wrap around a queue that is only partly loaded.
    override fun getRepeatMode(): Int {
        synchronized(this) {
            val provider = currentProvider
            if (provider != null && provider.isLoading) {
                return 0
            }
            return repeatMode
        }
    }

    // Gives how many items from the start of the queue are covered by repeat. When autoplay
    // (continuous mode 2) is active, the autoplay tail is left out of the count.
    override fun getRepeatableItemCount(): Int {
        synchronized(this) {
            if (!canChangeRepeatMode()) {
                return 0
            }

            if (continuousPlaybackMode != 2) {
                return getItemCount()
            }

            // canChangeRepeatMode only returns true when currentProvider was non-null at the start
            // of its check, so the assertion holds here.
            val provider = currentProvider!!
            if (provider.playbackType == PLAYBACK_TYPE_AUTOPLAY) {
                return provider.startIndex
            }
            // Counts the autoplay keys at the end of the queue. Example: 10 keys whose last
            // non-autoplay key is at 6 gives 10 - 1 - 6 = 3, so 7 is returned. If no key is
            // non-autoplay, the loop never breaks and the whole size is returned.
            var autoplayCount = 0
            for (index in queueOrder.size - 1 downTo 0) {
                val providerId = (queueOrder.get(index) shr 32).toInt()
                if (providers.get(providerId)!!.playbackType != PLAYBACK_TYPE_AUTOPLAY) {
                    autoplayCount = queueOrder.size - 1 - index
                    break
                }
            }
            return queueOrder.size - autoplayCount
        }
    }

    // While the current provider is loading, shuffle is reported as 0, just as for repeat.
    override fun getShuffleMode(): Int {
        synchronized(this) {
            val provider = currentProvider
            if (provider != null && provider.isLoading) {
                return 0
            }

            // When the current item belongs to the current provider, a non-zero shuffle mode set
            // on that provider takes precedence over the queue's own value.
            val index = currentIndex
            if (index >= 0 && index < queueOrder.size) {
                val current = currentProvider
                if (current != null &&
                        (queueOrder.get(index) shr 32).toInt() == current.position &&
                        current.shuffleMode != 0) {
                    return current.shuffleMode
                }
            }
            return shuffleMode
        }
    }

    // The search starts at 0 and wraps, so this returns the first playable index, or -1 when the
    // queue is empty or nothing is playable.
    override fun getStartIndex(): Int {
        synchronized(this) {
            return findPlayableIndex(0, queueOrder.size)
        }
    }

    // Mirrors nextPlayableIndex going backwards: without repeat, index 0 or below has no
    // predecessor; with repeat, -1 wraps to the last index. At most count items are examined
    // before -1 is returned.
    fun previousPlayableIndex(index: Int): Int {
        val mode = getRepeatMode()
        synchronized(this) {
            if (index <= 0 && mode == 0) {
                return -1
            }

            val count = queueOrder.size
            var targetIndex = index - 1
            if (mode != 0 && targetIndex < 0) {
                targetIndex = count - 1
            }

            var item = getItemAtIndex(targetIndex)
            var itemsChecked = 0
            while (!isPlayable(item)) {
                if (++itemsChecked >= count) {
                    return -1
                }
                targetIndex--
                if (mode != 0 && targetIndex < 0) {
                    targetIndex = count - 1
                }
                if (targetIndex < 0) {
                    return -1
                }
                item = getItemAtIndex(targetIndex)
            }
            return targetIndex
        }
    }

    // Runs on the looper of whichever handler the message was posted to. A false return tells
    // Handler the code was not handled.
    override fun handleMessage(message: Message): Boolean {
        when (message.what) {
            MSG_ADD_PROVIDER_ITEMS -> {
                addProviderItems(message.obj as PlaybackQueueItemProvider, message.arg1)
            }

            MSG_REMOVE_ITEM -> {
                removeItem(MessageExtras.getLong(message))
            }

            MSG_MOVE_ITEM -> {
                // Unpacks the layout written by moveItem.
                val obj = message.obj as Pair<*, *>
                val itemId = MessageExtras.getLong(message)
                val targetItemId = obj.first as Long
                handleMoveItem(obj.second as Int, itemId, targetItemId)
            }

            MSG_SET_REPEAT_MODE -> {
                applyRepeatMode(message.arg1)
            }

            MSG_SET_SHUFFLE_MODE -> {
                applyShuffleMode(message.arg1, message.arg2 != 0)
            }

            MSG_SELECT_ITEM -> {
                onItemSelected(message.arg1, message.arg2)
            }

            MSG_PROVIDER_SYNC_FINISHED -> {
                // arg1 carries the ordinal written by FlavorModes.ordinalOf in
                // onProviderItemsChanged and is turned back into a mode here; obj is the provider
                // paired with null.
                providerSyncFinish(message.obj as Pair<*, *>, FlavorModes.valuesOf(4)[message.arg1])
            }

            MSG_RESET_CURRENT_INDEX -> {
                resetCurrentIndex()
            }

            MSG_RESTORE_STATE -> {
                restoreFromStorage()
            }

            MSG_SAVE_PLAYBACK_STATE -> {
                savePlaybackState()
            }

            MSG_SAVE_QUEUE -> {
                saveQueue()
            }

            MSG_UPDATE_PROVIDER_ITEMS -> {
                val providerId = message.arg1
                @Suppress("UNCHECKED_CAST")
                val items = message.obj as List<Any?>
                // The provider is looked up under the lock, but setItems runs outside it, so the
                // provider call does not hold the queue monitor.
                val provider = synchronized(this) {
                    providers.get(providerId)
                }
                provider?.setItems(items)
            }

            MSG_DISPATCH_PREPARE_FOR_CHANGE -> {
                // This case and the dispatch cases after it only fan a message out to every
                // listener; they are posted to listenerHandler so listeners run on that looper.
                for (listener in listeners) {
                    listener.onPrepareForChange(this)
                }
            }

            MSG_DISPATCH_QUEUE_CHANGED -> {
                for (listener in listeners) {
                    listener.onQueueChanged(this, message.obj as PlaybackQueueUpdate)
                }
            }

            MSG_DISPATCH_ITEMS_ADDED -> {
                for (listener in listeners) {
                    listener.onItemsAdded(message.obj as PlaybackQueueItemsAdded)
                }
            }

            MSG_DISPATCH_ITEM_MOVED -> {
                for (listener in listeners) {
                    listener.onItemMovedFromIndex(message.arg1)
                }
            }

            MSG_DISPATCH_ITEM_REMOVED -> {
                for (listener in listeners) {
                    listener.onItemRemovedAtIndex(message.arg1)
                }
            }

            MSG_DISPATCH_APPLY_UPDATE -> {
                for (listener in listeners) {
                    listener.onApplyUpdateToAllAtomics(this)
                }
            }

            MSG_DISPATCH_REPLACE_CURRENT_ITEM -> {
                for (listener in listeners) {
                    listener.onReplaceCurrentItem(this, message.obj as PlayerQueueItem)
                }
            }

            MSG_DISPATCH_ERROR -> {
                val error = message.obj as Pair<*, *>
                for (listener in listeners) {
                    listener.onError(error.second as Exception)
                }
            }

            MSG_DISPATCH_RESTORE_ERROR -> {
                val error = message.obj as Exception
                for (listener in listeners) {
                    listener.onErrorRestoringFromDatabase(error)
                }
            }

            MSG_DISPATCH_STATE_CHANGED -> {
                for (listener in listeners) {
                    listener.onStateChanged(message.obj as QueueState)
                }
            }

            // Removes every row from both queue tables. The counter is set to 0 rather than -1, so
            // startRestoredProviders will not change it again.
            MSG_CLEAR_DATABASE -> {
                // Reset the database
                val db = dbHelper.writableDatabase
                db.delete("provider_media_item", null, null)
                db.delete("media_item", null, null)

                // Reset ID tracking
                providerIdCounter.set(0)
            }

            MSG_SETUP_PROVIDER -> {
                setupProvider(message.obj as PlaybackQueueItemProvider, message.arg1)
            }

            MSG_REMOVE_PROVIDER -> {
                removeProvider(message.obj as PlaybackQueueItemProvider?)
            }

            MSG_SET_CONTINUOUS_PLAYBACK -> {
                updateContinuousPlayback(message.arg1 != 0, false)
            }

            MSG_DISPATCH_PLAYBACK_MODES_CHANGED -> {
                for (listener in listeners) {
                    listener.onPlaybackModesDynamicallyChang(message.obj as PlaybackModeContainer)
                }
            }

            MSG_AUDIO_QUALITY_CHANGED -> {
                // Listeners receive the apply-update call before the change event, the same order
                // used by every other change path.
                if ((flags and 0x40) != 0) {
                    listenerHandler.obtainMessage(MSG_DISPATCH_APPLY_UPDATE).sendToTarget()
                }

                listenerHandler.obtainMessage(MSG_DISPATCH_QUEUE_CHANGED, PlaybackQueueUpdate(
                        PlaybackQueueUpdate.UpdateType.ITEM_AUDIO_QUALITY_CHANGED))
                        .sendToTarget()
            }

            MSG_SYNC_PROVIDER -> {
                syncProvider(message.obj as PlaybackQueueItemProvider)
            }

            else -> {
                return false
            }
        }
        return true
    }

    // The AtomicBoolean serves as a mutable flag inside the lambda. It starts false when there is
    // no current provider and stays false. compareAndSet only acts while the flag is still true,
    // so once a non-autoplay provider is seen loading, the result stays false. Autoplay providers
    // are never checked.
    fun canChangeRepeatMode(): Boolean {
        val providerPresent = AtomicBoolean(currentProvider != null)
        forEachProvider(providers) { provider ->
            if (provider.playbackType != PLAYBACK_TYPE_AUTOPLAY) {
                providerPresent.compareAndSet(true, !provider.isLoading)
            }
        }
        return providerPresent.get()
    }

    fun canChangeShuffleMode(): Boolean {
        val providerPresent = AtomicBoolean(currentProvider != null)
        forEachProvider(providers) { provider ->
            if (provider.playbackType != PLAYBACK_TYPE_AUTOPLAY) {
                providerPresent.compareAndSet(true, !provider.isLoading)
            }
        }
        return providerPresent.get()
    }

    // If clearing the table fails, the helper is closed, the whole database file is deleted, and a
    // new helper is built, so the next access starts from an empty schema.
    fun clearProviderItemsTable() {
        try {
            dbHelper.writableDatabase.delete("provider_media_item", null, null)
        } catch (e: Exception) {
            dbHelper.close()
            val androidContext: Context = context.getContext()
            androidContext.deleteDatabase("com.apple.android.music.playback_queue.sqlitedb")
            dbHelper = QueueDatabaseHelper(context)
        }
    }

    // Used after items change playability: the current index moves forward, with wrapping, to the
    // nearest playable item, and listeners are told.
    fun resetCurrentIndex() {
        synchronized(this) {
            val index = currentIndex
            // An empty queue with no current item has nothing to recompute and sends no events.
            if (index == -1 && queueOrder.size == 0) {
                return
            }
            currentIndex = findPlayableIndex(index, queueOrder.size)
            cachedList = null
        }
        // These messages go out after the lock is released. A result of -1 is reported as a
        // QueueEmptyEvent through the restore-error callback.
        listenerHandler.obtainMessage(MSG_DISPATCH_APPLY_UPDATE).sendToTarget()
        listenerHandler.obtainMessage(MSG_DISPATCH_QUEUE_CHANGED, PlaybackQueueUpdate()).sendToTarget()
        if (currentIndex == -1) {
            listenerHandler.obtainMessage(MSG_DISPATCH_RESTORE_ERROR, QueueEmptyEvent()).sendToTarget()
        }
    }

    // Runs on the playback thread after restoreState posts it. Each outcome either opens
    // restoreLock directly or starts the providers whose completion opens it.
    fun restoreFromStorage() {
        val persistence = storage
        val queueFile: File? = persistence.context.getStorageDirectory()
        if (queueFile != null && queueFile.canRead()) {
            try {
                persistence.loadItems(queueFile)
                persistence.loadProperties(queueFile)
                persistence.queue.startRestoredProviders()
                return
            } catch (e: IOException) {
                // A storage read that fails with I/O or class errors is discarded: resetState
                // empties the queue and opens restoreLock.
                persistence.queue.resetState()
                return
            } catch (e: ClassNotFoundException) {
                persistence.queue.resetState()
                return
            }
        }
        FileNotFoundException("Invalid directory for playback queue storage").toString()
        // Without a readable directory nothing is loaded, so the providers map is whatever is
        // already in memory; when it is empty, restoreLock opens at once.
        persistence.queue.startRestoredProviders()
    }

    // Starts every provider currently in the map as a restored provider. Each completion lands in
    // setupProviderFinish or providerError.
    fun startRestoredProviders() {
        synchronized(this) {
            if (providerIdCounter.get() < 0) {
                providerIdCounter.set(0)
            }
            val size = providers.size()
            for (index in 0 until size) {
                val provider = providers.valueAt(index)
                // The provider is recorded as loading before start is called, so a completion
                // reported back for it is recognized as a restore rather than stopped as unknown.
                loadingProviders.add(provider)
                provider.start(this, context, executor, playbackHandler, this)
            }
            if (size == 0) {
                restoreLock.open()
            }
        }
    }

    // Used by the executor for every pooled thread.
    override fun newThread(runnable: Runnable): Thread = Thread(runnable, "PlaybackQueueManager:Executor")

    // Returns every piece of queue state to its empty defaults in one locked step. It also clears
    // the stored provider rows, so a later restore finds nothing.
    fun resetState() {
        synchronized(this) {
            queueOrder = IndexTable()
            originalOrder = IndexTable()
            providers = SparseArray()
            providerIdCounter.set(0)
            playOrderState = QueueOrderState(-1, -1)
            savedRange = Pair(-1, -1)
            currentIndex = -1
            repeatMode = 0
            shuffleMode = 0
            continuousPlaybackMode = 1
            currentProvider = null
            itemCache.evictAll()
            cachedList = null
            queueUuid = null
            // Runs while the lock is held, so any database recovery happens before other threads
            // can see the empty state.
            clearProviderItemsTable()
            restoreLock.open()
        }
    }

    // Requires the store configuration to be a PlaybackStoreConfigurationImpl; the cast throws
    // ClassCastException for any other implementation.
    fun registerConfigurationCallback() {
        configEnabled = false
        val callback: (Boolean) -> Unit = ::onConfigurationChanged
        (storeConfig as PlaybackStoreConfigurationImpl).setAutoplayCallback(callback)
    }

    // Saving under the lock keeps the order, providers and caches from changing while
    // QueuePersistence writes them.
    fun saveQueue() {
        synchronized(this) {
            storage.saveItems()
        }
    }

    fun savePlaybackState() {
        synchronized(this) {
            storage.saveProperties()
        }
    }

    // Pending messages are dropped before the thread quits, and quitSafely lets any message
    // already being handled finish. Providers are then stopped under the lock, the database is
    // closed, and the component is unregistered.
    override fun release() {
        playbackHandler.removeCallbacksAndMessages(null)
        listenerHandler.removeCallbacksAndMessages(null)
        contextHandler.removeCallbacksAndMessages(null)
        handlerThread.quitSafely()
        synchronized(this) {
            val size = providers.size()
            for (index in 0 until size) {
                providers.valueAt(index).stop(false)
            }
        }
        dbHelper.close()
        context.unregisterComponent(this)
    }

    // The lock is closed before the request is posted, so an open coming from the playback thread
    // cannot be missed. block returns after 2000 ms even if no restore path has opened it.
    override fun restoreState() {
        restoreLock.close()
        // Request from thread
        playbackHandler.obtainMessage(MSG_RESTORE_STATE).sendToTarget()
        // Wait for response
        restoreLock.block(2000L)
    }

    // Does nothing when the index is unchanged or out of range. Otherwise it moves the current
    // item, updates the played range, makes sure the current provider owns the new item, and
    // schedules a save of the playback state.
    override fun setCurrentIndex(index: Int) {
        synchronized(this) {
            var lastPlayedIndex = currentIndex
            if (lastPlayedIndex != index && index >= 0 && index < queueOrder.size) {
                currentIndex = index
                cachedList = null

                val provider = currentProvider
                if (provider != null && (provider.playbackType != PLAYBACK_TYPE_AUTOPLAY || !playOrderState.isEmpty())) {
                    val state = playOrderState
                    val highestPlayedIndex = state.end
                    // When advance reports a change, the wrappers from the last played index up to
                    // the smaller of the old range end and the new index are evicted, so they are
                    // rebuilt with a fresh played flag. Example: last 2, old end 4, new 6 evicts
                    // the keys at 2, 3 and 4.
                    if (state.advance(lastPlayedIndex, currentIndex)) {
                        if (lastPlayedIndex >= 0 && lastPlayedIndex < queueOrder.size) {
                            itemCache.remove(queueOrder.get(lastPlayedIndex))
                        }
                        while (true) {
                            lastPlayedIndex++
                            if (lastPlayedIndex > Math.min(highestPlayedIndex, currentIndex)) {
                                break
                            }
                            if (lastPlayedIndex >= 0 && lastPlayedIndex < queueOrder.size) {
                                java.lang.Long.toHexString(queueOrder.get(lastPlayedIndex))
                                itemCache.remove(queueOrder.get(lastPlayedIndex))
                            }
                        }
                    }
                }

                // Take this opportunity to make sure the current container is properly set
                if (index != -1) {
                    // The provider is read from the new key; moving into another provider's items
                    // makes that provider current.
                    val providerId = (queueOrder.get(index) shr 32).toInt()
                    val indexProvider = providers.get(providerId)!!
                    val current = currentProvider
                    if (current == null || current.position != indexProvider.position) {
                        (current?.position ?: "null").toString()
                        currentProvider = indexProvider
                    }
                }

                // A provider that is still loading is told the new position.
                val current = currentProvider
                if (current != null && current.isLoading) {
                    current.setCurrentIndex(currentIndex)
                }

                // Removing any queued save first means a burst of changes collapses into one
                // pending save.
                playbackHandler.removeMessages(MSG_SAVE_PLAYBACK_STATE)
                playbackHandler.obtainMessage(MSG_SAVE_PLAYBACK_STATE).sendToTarget()
            }
        }
    }

    // Takes the order, providers and cache as arguments so the same lookup serves both the live
    // tables and the shadow tables built during shuffle. It returns null for an out-of-range
    // index, an unknown provider id, or a provider that has no item at that index.
    fun getItemAtIndex(index: Int,
                       order: IndexTable,
                       providers: SparseArray<PlaybackQueueItemProvider>,
                       cache: LruCache<Long, PlayerQueueItem>): PlayerQueueItem? {
        if (index >= 0 && index < order.size) {
            val key = order.get(index)
            val cached = cache.get(key)
            if (cached != null) {
                return cached
            }

            // Discriminate the provider ID
            val provider = providers.get((key shr 32).toInt()) ?: return null
            // Discriminate the provider item index
            val mediaItem = provider.getItemAtIndex((key and 0xffffffffL).toInt()) ?: return null

            // The played flag comes from the live playOrderState even when shadow tables are
            // passed in.
            val played = playOrderState.contains(index)
            val queueItem = QueueItemWrapper(mediaItem, key, played)
            cache.put(key, queueItem)
            return queueItem
        }
        return null
    }

    override fun getItemIdAtIndex(index: Int): Long {
        synchronized(this) {
            if (index >= 0 && index < queueOrder.size) {
                return queueOrder.get(index)
            }
            return -1L
        }
    }

    // Gives a new provider an id if it has none, records it as pending with its add mode, and
    // starts it. Its completion comes back through setupProviderFinish, which posts
    // MSG_ADD_PROVIDER_ITEMS.
    fun setupProvider(provider: PlaybackQueueItemProvider, mode: Int) {
        Objects.toString(queueUuid)
        // A position of -1 marks a provider that has not been given an id yet.
        if (provider.position == -1) {
            val id: Int
            if ((flags and 0x80) == 128) {
                id = 2147483646
            } else {
                providerIdCounter.compareAndSet(2147483645, 0)
                id = providerIdCounter.incrementAndGet()
            }
            provider.position = id
        }

        synchronized(this) {
            // These modes begin a new queue: any provider still pending is dropped, which later
            // leads setupProviderFinish to stop it, and a new queue UUID is drawn.
            if (mode == 1 || mode == 6 || mode == 5) {
                pendingProviders.clear()
                queueUuid = UUID.randomUUID()
            }

            Objects.toString(queueUuid)
            pendingProviders.put(provider.position, Pair.create(provider, mode))
        }

        // start runs outside the lock; the provider reports back through the handler and executor
        // passed to it.
        provider.start(this, context, executor, playbackHandler, this)
    }

    // Ignored when the mode is unchanged or while any non-autoplay provider is loading. Listeners
    // get a container with only the repeat mode set, and the playback state is saved.
    fun applyRepeatMode(mode: Int) {
        synchronized(this) {
            if (canChangeRepeatMode() && mode != repeatMode) {
                repeatMode = mode
                if ((flags and 8) != 0) {
                    listenerHandler.obtainMessage(MSG_DISPATCH_APPLY_UPDATE).sendToTarget()
                }
                val container = PlaybackModeContainer()
                container.setShuffleMode(null)
                container.setRepeatMode(mode)
                container.setContinuousPlaybackMode(null)
                listenerHandler.obtainMessage(MSG_DISPATCH_PLAYBACK_MODES_CHANGED, container).sendToTarget()
                playbackHandler.removeMessages(MSG_SAVE_PLAYBACK_STATE)
                playbackHandler.obtainMessage(MSG_SAVE_PLAYBACK_STATE).sendToTarget()
            }
        }
    }

    override fun getDatabase(): SQLiteDatabase {
        return dbHelper.writableDatabase
    }

    // This is the last step in loading the provider.
    fun setupProviderFinish(provider: PlaybackQueueItemProvider) {
        // There are three outcomes. A pending provider is removed from pending and has its items
        // added unless its queue state is enabled. A restored provider leaves the loading set, and
        // the last one to leave completes the restore. Any other provider is stopped, for example
        // one whose pending entry was cleared by a later new-queue setup.
        synchronized(this) {
            val entry = pendingProviders.get(provider.position)
            if (entry != null) {
                pendingProviders.remove(provider.position)
                // The add is posted as a new message rather than run here, so addProviderItems
                // runs later on the playback thread.
                if (!(provider.getQueueState() as PlaybackQueueState).enabled) {
                    playbackHandler.obtainMessage(MSG_ADD_PROVIDER_ITEMS, entry.second, 0, entry.first).sendToTarget()
                }
            } else if (loadingProviders.contains(provider)) {
                // Once the last restored provider reports, the current index is moved to a
                // playable item, restoreLock opens to release restoreState, and the restored modes
                // are published.
                loadingProviders.remove(provider)
                loadingProviders.size
                if (loadingProviders.isEmpty()) {
                    cachedList = null
                    currentIndex = findPlayableIndex(currentIndex, queueOrder.size)
                    listenerHandler.obtainMessage(MSG_DISPATCH_PREPARE_FOR_CHANGE, 1, 0).sendToTarget()
                    restoreLock.open()

                    val shuffle = getShuffleMode()
                    val repeat = getRepeatMode()
                    val playbackMode = continuousPlaybackMode
                    val container = PlaybackModeContainer()
                    container.setShuffleMode(shuffle)
                    container.setRepeatMode(repeat)
                    container.setContinuousPlaybackMode(playbackMode)
                    listenerHandler.obtainMessage(MSG_DISPATCH_PLAYBACK_MODES_CHANGED, container).sendToTarget()
                }
            } else {
                provider.stop(true)
            }
        }
    }

    // A key replaced through mode 7 is first translated to the key recorded for it in
    // remappedItems, and that key is looked up instead.
    override fun getIndexOfRemappedItemId(id: Long): Int {
        synchronized(this) {
            val translatedId = remappedItems.get(id)
            if (translatedId != null) {
                return getIndexOfItemId(translatedId)
            }
            return getIndexOfItemId(id)
        }
    }

    override fun requestCurrentIndexReset() {
        playbackHandler.obtainMessage(MSG_RESET_CURRENT_INDEX).sendToTarget()
    }

    // Loading and content-restricted providers are never shuffled.
    fun shouldShuffle(provider: PlaybackQueueItemProvider, mode: Int): Boolean {
        if (provider.isLoading) {
            return false
        }

        if (provider.isContentRestricted) {
            return false
        }

        // A preferred shuffle mode of -1 defers to the queue's current shuffle mode. The
        // provider's own shuffleMode only counts for the new-queue modes 1, 5 and 6.
        val providerShuffleMode = if (provider.preferredShuffleMode != -1) provider.preferredShuffleMode else shuffleMode
        if (providerShuffleMode == 1) {
            return true
        }
        return (mode == 1 || mode == 5 || mode == 6) && provider.shuffleMode == 1
    }

    override fun getContinuousPlaybackMode(): Int {
        return continuousPlaybackMode
    }

    // While the provider is loading, its new items are appended by syncProvider. Once it has
    // stopped loading, providerSyncFinish removes keys for items it no longer has.
    fun onProviderItemsChanged(provider: PlaybackQueueItemProvider, mode: Int) {
        val loading = provider.isLoading
        val handler = playbackHandler
        if (loading) {
            handler.obtainMessage(MSG_SYNC_PROVIDER, provider).sendToTarget()
            return
        }

        handler.obtainMessage(MSG_PROVIDER_SYNC_FINISHED,
                FlavorModes.ordinalOf(mode),
                0,
                Pair.create(provider, null))
                .sendToTarget()
    }

    // Reads the fields in exactly the order writeStateToBundle writes them, so the two must change
    // together.
    @Throws(IOException::class)
    fun restoreStateFromBundle(stream: ObjectInputStream) {
        val index = stream.readInt()
        val repeat = stream.readInt()
        val shuffle = stream.readInt()
        // A UUID that cannot be read is replaced by a new random one rather than failing the
        // restore.
        val uuid: UUID? = try {
            stream.readObject() as UUID?
        } catch (e: Exception) {
            UUID.randomUUID()
        }
        val playbackMode = stream.readInt()
        // If the order-state class cannot be resolved, the played range starts empty as (-1, -1).
        val orderState: QueueOrderState = try {
            stream.readObject() as QueueOrderState
        } catch (e: ClassNotFoundException) {
            QueueOrderState(-1, -1)
        }
        val rangeStart = stream.readInt()
        val rangeEnd = stream.readInt()
        var title: String? = null
        try {
            title = stream.readObject() as String?
        } catch (e: ClassNotFoundException) {
            // The title stays unset
        }
        synchronized(this) {
            Objects.toString(uuid)
            Objects.toString(orderState)
            currentIndex = index
            repeatMode = repeat
            shuffleMode = shuffle
            queueUuid = uuid
            continuousPlaybackMode = playbackMode
            playOrderState = orderState
            savedRange = Pair(rangeStart, rangeEnd)
            providerTitle = title

            // The published modes go through the getters, so a loading current provider shows 0
            // for shuffle and repeat.
            val currentShuffle = getShuffleMode()
            val currentRepeat = getRepeatMode()
            val currentPlayback = continuousPlaybackMode
            val container = PlaybackModeContainer()
            container.setShuffleMode(currentShuffle)
            container.setRepeatMode(currentRepeat)
            container.setContinuousPlaybackMode(currentPlayback)
            listenerHandler.obtainMessage(MSG_DISPATCH_PLAYBACK_MODES_CHANGED, container).sendToTarget()
        }
    }

    override fun notifyAudioQualityChanged() {
        playbackHandler.obtainMessage(MSG_AUDIO_QUALITY_CHANGED).sendToTarget()
    }

    // Removes every key of the provider, keeps the current index on the same item, picks a new
    // current provider when needed, stops the provider, and schedules saves. A provider that is
    // null or not in the map is ignored.
    fun removeProvider(provider: PlaybackQueueItemProvider?) {
        synchronized(this) {
            (provider?.position ?: "null").toString()
            provider?.toString()
            if (provider != null && providers.get(provider.position) != null) {
                var index = 0
                var playOrderChanged = false
                // The keys next to the current item are looked up while the removed provider's
                // keys are still in the order.
                val removesCurrent = currentProvider!!.position == provider.position
                val nextKey = if (removesCurrent) findAdjacentProviderKey(currentIndex, true) else -1L
                val previousKey = if (removesCurrent) findAdjacentProviderKey(currentIndex, false) else -1L
                // Walks the order in place. Example: removing keys at 1 and 2 with current 4
                // leaves the current index at 2.
                while (index < queueOrder.size) {
                    val key = queueOrder.get(index)
                    if ((key shr 32).toInt() == provider.position) {
                        itemCache.remove(key)
                        queueOrder.removeAt(index)
                        playOrderChanged = playOrderChanged or playOrderState.remove(index)
                        // A removal before the current item shifts the current index down by one.
                        if (index < currentIndex) currentIndex--
                        // Rewind to account for the removal of that item
                        index--
                    }
                    index++
                }

                providers.toString()

                cachedList = null
                providers.remove(provider.position)
                pendingProviders.remove(provider.position)

                (currentProvider?.position ?: "null").toString()

                providers.toString()

                // The next different provider after the current item wins; if there is none, the
                // previous one is used, and if neither exists the queue has no current provider.
                if (removesCurrent) {
                    if (nextKey != -1L) {
                        currentProvider = providers.get((nextKey shr 32).toInt())
                    } else {
                        if (previousKey != -1L) {
                            currentProvider = providers.get((previousKey shr 32).toInt())
                        } else {
                            currentProvider = null
                        }
                    }
                }
                // Stopped only after its keys and map entries are gone.
                provider.stop(true)

                if ((flags and 2) != 0) {
                    listenerHandler.obtainMessage(MSG_DISPATCH_APPLY_UPDATE).sendToTarget()
                }

                if (playOrderChanged) {
                    playbackHandler.removeMessages(MSG_SAVE_PLAYBACK_STATE)
                    playbackHandler.obtainMessage(MSG_SAVE_PLAYBACK_STATE).sendToTarget()
                }

                playbackHandler.removeMessages(MSG_SAVE_QUEUE)
                playbackHandler.obtainMessage(MSG_SAVE_QUEUE).sendToTarget()
                return
            }
            (provider?.position ?: "null").toString()
        }
    }

    // Needs a current provider, no non-autoplay provider still loading, and at least one item of
    // type 1 or 5 in the current provider. A null item counts as type 0.
    fun canAutoplay(): Boolean {
        if (currentProvider == null) {
            return false
        }

        val queueLoaded = AtomicBoolean(currentProvider != null)
        forEachProvider(providers) { provider ->
            if (provider.playbackType != PLAYBACK_TYPE_AUTOPLAY) {
                queueLoaded.compareAndSet(true, !provider.isLoading)
            }
        }

        // The flag keeps the result of the last item checked, so the loop stops at the first
        // qualifying item.
        var fulfilledRequirements = false
        var index = 0
        while (index < currentProvider!!.itemCount) {
            val item = currentProvider!!.getItemAtIndex(index)
            val itemType = item?.type ?: 0
            fulfilledRequirements = itemType == 1 || itemType == 5
            if (fulfilledRequirements) {
                break
            }
            index++
        }

        return queueLoaded.get() && fulfilledRequirements
    }

    // Finds the next playable index after index in the given tables. Without repeat, the last
    // index and anything below -1 give -1. With repeat, the search wraps to 0. At most count items
    // are tried before giving up.
    fun nextPlayableIndex(index: Int,
                          mode: Int,
                          order: IndexTable,
                          providers: SparseArray<PlaybackQueueItemProvider>,
                          cache: LruCache<Long, PlayerQueueItem>): Int {
        if (index >= -1) {
            val count = order.size
            // Example with 5 items: from 4 without repeat the result is -1. With repeat it tries
            // 0, 1 and so on. From -1 the search begins at 0.
            if (index < count - 1 || mode != 0) {
                var targetIndex = index + 1
                if (mode != 0 && targetIndex >= count) {
                    targetIndex = 0
                }
                var item = getItemAtIndex(targetIndex, order, providers, cache)
                var itemsChecked = 0
                while (!isPlayable(item)) {
                    if (++itemsChecked >= count) {
                        return -1
                    }
                    targetIndex++
                    if (mode != 0 && targetIndex >= count) {
                        targetIndex = 0
                    }
                    if (targetIndex >= count) {
                        return -1
                    }
                    item = getItemAtIndex(targetIndex, order, providers, cache)
                }
                return targetIndex
            }
        }
        return -1
    }

    // Rebuilds the wrapper for one provider item whose data changed. If that item is the current
    // one, listeners are told to replace it.
    fun refreshItem(provider: PlaybackQueueItemProvider, itemIndex: Int) {
        synchronized(this) {
            // The item index is masked to 32 bits so sign extension cannot reach the provider
            // bits. Provider 3 with item 7 gives 0x0000000300000007.
            val key = (provider.position.toLong() shl 32) or (itemIndex.toLong() and 0xffffffffL)

            // Is item found in the queue?
            val index = queueOrder.indexOf(key)
            if (index == -1) {
                return
            }

            // Does this item exist in the provider?
            val mediaItem = provider.getItemAtIndex(itemIndex) ?: return

            // The rebuilt wrapper replaces any cached one, so later lookups see the new item.
            val queueItem = QueueItemWrapper(mediaItem, key, playOrderState.contains(index))

            // Add the (possibly updated) item to the cache
            itemCache.put(key, queueItem)

            // Is this item the currently playing item?
            if (index != getCurrentIndex()) {
                return
            }

            listenerHandler.obtainMessage(MSG_DISPATCH_REPLACE_CURRENT_ITEM, queueItem).sendToTarget()
        }
    }

    // Removes one key unless editing is disabled, the key is absent, or it is the current item.
    fun removeItem(id: Long) {
        synchronized(this) {
            if (!canEdit()) {
                return
            }

            val index = queueOrder.indexOf(id)
            if (index >= 0 && index != currentIndex) {
                queueOrder.removeAt(index)
                itemCache.remove(id)
                // The upcoming list starts at the current index. A removal after it invalidates the
                // list, and a removal before it shifts the current index down by one.
                if (index > currentIndex) {
                    cachedList = null
                } else {
                    currentIndex--
                    cachedList = null
                }
                // The played range shrinks with the removed position; the playback state is saved
                // only if it changed.
                val playOrderChanged = playOrderState.remove(index)
                providers.get((id shr 32).toInt())!!.onItemRemoved()

                if ((flags and 2) != 0) {
                    listenerHandler.obtainMessage(MSG_DISPATCH_APPLY_UPDATE).sendToTarget()
                }

                listenerHandler.obtainMessage(MSG_DISPATCH_QUEUE_CHANGED, PlaybackQueueItemRemoved()).sendToTarget()

                playbackHandler.removeMessages(MSG_SAVE_QUEUE)
                playbackHandler.obtainMessage(MSG_SAVE_QUEUE).sendToTarget()

                if (playOrderChanged) {
                    playbackHandler.removeMessages(MSG_SAVE_PLAYBACK_STATE)
                    playbackHandler.obtainMessage(MSG_SAVE_PLAYBACK_STATE).sendToTarget()
                }
            }
        }
    }

    // Writes current index, repeat, shuffle, UUID, continuous mode, played range object, saved
    // range bounds, and title, in that order; restoreStateFromBundle reads them back in the same
    // order.
    @Throws(IOException::class)
    fun writeStateToBundle(stream: ObjectOutputStream) {
        synchronized(this) {
            Objects.toString(queueUuid)
            Objects.toString(playOrderState)
            stream.writeInt(currentIndex)
            stream.writeInt(repeatMode)
            stream.writeInt(shuffleMode)
            stream.writeObject(queueUuid)
            stream.writeInt(continuousPlaybackMode)
            stream.writeObject(playOrderState)
            stream.writeInt(savedRange.first)
            stream.writeInt(savedRange.second)
            stream.writeObject(providerTitle)
        }
    }

    // The mode change, the current key and the played-range bookkeeping are taken under the lock.
    // The new order is built in shadow tables and swapped in as a whole by applyQueueOrder.
    fun applyShuffleMode(mode: Int, reorder: Boolean) {
        var itemKey = 0L
        var isShuffleOn = false
        var queueSize = 0
        // Returns early when the mode is unchanged or any non-autoplay provider is loading. In the
        // second case currentProvider is known to be non-null.
        synchronized(this) {
            val currentShuffleMode = getShuffleMode()
            if (!canChangeShuffleMode() || mode == currentShuffleMode) {
                return
            }

            shuffleMode = mode
            currentProvider!!.setShuffleMode(mode)

            val index = currentIndex
            itemKey = if (index >= 0 && index < queueOrder.size) {
                queueOrder.get(index)
            } else {
                0L
            }
            isShuffleOn = mode == 1
            providers.size()
            queueSize = queueOrder.size

            val container = PlaybackModeContainer()
            container.setShuffleMode(shuffleMode)
            container.setRepeatMode(null)
            container.setContinuousPlaybackMode(null)
            listenerHandler.obtainMessage(MSG_DISPATCH_PLAYBACK_MODES_CHANGED, container).sendToTarget()
        }

        // Without reorder only the mode changes; the order stays as it is.
        if (!reorder) {
            return
        }

        // Shuffle here
        val shadowCache = LruCache<Long, PlayerQueueItem>(256)
        var shadowQueueOrder = IndexTable(queueSize)
        if (isShuffleOn) {
            // The current order is copied before shuffling so it can be rebuilt later. The played
            // range is put aside and cleared, because played positions refer to the old order.
            val current = queueOrder
            val copy = IndexTable(current.queueItems.size)
            copy.queueItems = current.queueItems.clone()
            copy.size = current.size
            synchronized(this) {
                originalOrder = copy
                savedRange = Pair(playOrderState.start, playOrderState.end)
                playOrderState = QueueOrderState(-1, -1)
            }

            // Measures the leading run of non-autoplay keys; autoplayStart is the first index
            // after it, or the queue size when no autoplay key exists.
            var index = 0
            var lastQueuedIndex = -1
            while (index < queueOrder.size) {
                val providerId = (queueOrder.get(index) shr 32).toInt()
                if (providers.get(providerId)!!.playbackType == PLAYBACK_TYPE_AUTOPLAY) {
                    break
                }
                lastQueuedIndex = index
                index++
            }

            val autoplayStart = lastQueuedIndex + 1
            val startIndex = queueOrder.indexOf(itemKey)

            // The first autoplayStart positions of the new order come from the backward sequence
            // seeded with the current item's index. Every later position comes from the forward
            // sequence over the autoplay tail.
            val sequencers = ArrayList<IndexSequence>()
            sequencers.add(BackwardIndexSequence(startIndex, autoplayStart))
            sequencers.add(ForwardIndexSequence(autoplayStart, queueSize - autoplayStart))
            var next = if (autoplayStart > 0) sequencers[0].next() else sequencers[1].next()

            // count lags the filled position by one. With autoplayStart 3, positions 0, 1 and 2
            // come from the first sequence and position 3 onward from the second.
            var position = 0
            var count = 1
            while (next != -1) {
                shadowQueueOrder.add(position, queueOrder.get(next))
                next = if (count < autoplayStart) sequencers[0].next() else sequencers[1].next()
                count++
                position++
            }
        } else {
            // Turning shuffle off: every key of the saved original order that is still queued is
            // copied in its original sequence.
            shadowQueueOrder = IndexTable(queueSize)
            var index = 0
            while (index < originalOrder.size) {
                val key = originalOrder.get(index)
                if (queueOrder.indexOf(key) > -1) {
                    shadowQueueOrder.setItemsLimit(shadowQueueOrder.size + 1)
                    shadowQueueOrder.queueItems[shadowQueueOrder.size++] = key
                }
                index++
            }

            // Providers added while shuffle was on have no keys in the original order. Their keys
            // are found here and inserted as a group.
            var queueIndex = 0
            while (queueIndex < queueOrder.size) {
                val providerId = (queueOrder.get(queueIndex) shr 32).toInt()

                var search = 0
                var foundKey = -1L
                while (true) {
                    if (search >= shadowQueueOrder.size) {
                        foundKey = -1L
                        break
                    }
                    foundKey = shadowQueueOrder.get(search)
                    if ((foundKey shr 32).toInt() == providerId) {
                        break
                    }
                    search++
                }

                if (foundKey == -1L) {
                    val current = queueOrder
                    var previousProviderId = -1
                    var scan = 0
                    while (scan < current.size) {
                        val scanProviderId = (current.get(scan) shr 32).toInt()
                        if (scanProviderId == providerId) {
                            break
                        }
                        scan++
                        previousProviderId = scanProviderId
                    }
                    // The group goes at the end if some other provider's key comes before this
                    // provider's first key in the current order, and at the front otherwise.
                    var shadowIndex = if (previousProviderId > -1) shadowQueueOrder.size else 0
                    var copyIndex = 0
                    while (copyIndex < queueOrder.size) {
                        if ((queueOrder.get(copyIndex) shr 32).toInt() == providerId) {
                            shadowQueueOrder.add(shadowIndex, queueOrder.get(copyIndex))
                            shadowIndex++
                        }
                        copyIndex++
                    }
                }
                queueIndex++
            }

            // The played range put aside when shuffling started comes back, and the original order
            // is dropped.
            synchronized(this) {
                playOrderState = QueueOrderState(savedRange.first, savedRange.second)
                originalOrder = IndexTable()
                savedRange = Pair(-1, -1)
            }
        }

        // The current item's position in the new order; if its key is missing, the old index is
        // kept.
        var currentQueueIndex = currentIndex
        for (index in 0 until shadowQueueOrder.size) {
            if (shadowQueueOrder.get(index) == itemKey) {
                currentQueueIndex = index
            }
        }

        // After turning shuffle off, a restored range that no longer reaches the current item, and
        // does not start right after it, is cleared. Otherwise advance is called with
        // Int.MAX_VALUE as the previous index.
        if (!isShuffleOn) {
            synchronized(this) {
                val state = playOrderState
                val isLastItem = currentQueueIndex == state.start - 1
                if (!state.contains(currentQueueIndex) && !isLastItem) {
                    playOrderState.clear()
                } else {
                    playOrderState.advance(Int.MAX_VALUE, currentQueueIndex)
                }
            }
        }

        // The upcoming list is built from the shadow tables before the swap, so readers see either
        // the old order or the complete new one.
        applyQueueOrder(getItemsFromIndex(Range(currentQueueIndex, Int.MAX_VALUE), shadowQueueOrder, providers, shadowCache, cacheSize),
                currentQueueIndex, shadowQueueOrder, providers, shadowCache)
    }

    fun onItemSelected(index: Int, value: Int) {
        synchronized(this) {
            if (index >= 0 && index < queueOrder.size) {
                val providerId = (queueOrder.get(index) shr 32).toInt()
                providers.get(providerId)
            }
        }
    }

    // Returns false when the provider has no item at the index, and true for any item when the
    // context disables asset checks. Otherwise the item needs a non-empty asset URL that
    // MediaUriUtils.isAvailableUri accepts.
    fun checkAssetAvailability(provider: PlaybackQueueItemProvider, index: Int): Boolean {
        String.format("checkAssetAvailability: index = %d", index)

        val item = provider.getItemAtIndex(index) ?: return false
        if (context.isAssetCheckDisabled()) {
            return true
        }

        val assetUrl = item.assetUrl
        val hasPlaybackUrl = assetUrl != null && assetUrl.isNotEmpty() && MediaUriUtils.isAvailableUri(Uri.parse(assetUrl))
        item.playbackStoreId

        if (!hasPlaybackUrl) {
            return false
        }
        return true
    }

    override fun addListener(listener: PlaybackQueueListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: PlaybackQueueListener) {
        listeners.remove(listener)
    }

    // Collects up to chunkSize playable items after range.lower, with repeat off, stopping past
    // range.upper. The item at range.lower is not included, so the upcoming list from currentIndex
    // 3 begins at the first playable index after 3.
    fun getItemsFromIndex(range: Range<Int>,
                          order: IndexTable,
                          providers: SparseArray<PlaybackQueueItemProvider>,
                          cache: LruCache<Long, PlayerQueueItem>,
                          chunkSize: Int): ArrayList<PlayerQueueItem?> {
        val result = ArrayList<PlayerQueueItem?>()
        val firstIndex: Int = range.lower
        val lastIndex: Int = range.upper
        System.currentTimeMillis()
        providers.size()
        cache.size()

        var index = nextPlayableIndex(firstIndex, 0, order, providers, cache)
        while (index != -1 && index <= lastIndex && result.size < chunkSize) {
            result.add(getItemAtIndex(index, order, providers, cache))
            index = nextPlayableIndex(index, 0, order, providers, cache)
        }

        result.trimToSize()
        System.currentTimeMillis()
        return result
    }

    // Swaps in the new order, providers, cache, current index and upcoming list in one locked
    // step. The old cache is evicted first.
    fun applyQueueOrder(items: ArrayList<PlayerQueueItem?>,
                        index: Int,
                        order: IndexTable,
                        providers: SparseArray<PlaybackQueueItemProvider>,
                        cache: LruCache<Long, PlayerQueueItem>) {
        synchronized(this) {
            items.size
            cachedList = items
            currentIndex = index
            queueOrder = order
            this.providers = providers
            // The replaced cache is emptied, and the shadow cache built alongside the new order
            // becomes the live one.
            itemCache.evictAll()
            itemCache = cache
            listenerHandler.obtainMessage(MSG_DISPATCH_APPLY_UPDATE).sendToTarget()
            val update = PlaybackQueueUpdate()
            update.setShuffleModeChanged(true)
            listenerHandler.obtainMessage(MSG_DISPATCH_QUEUE_CHANGED, update).sendToTarget()
            playbackHandler.removeMessages(MSG_SAVE_QUEUE)
            playbackHandler.obtainMessage(MSG_SAVE_QUEUE).sendToTarget()
            playbackHandler.removeMessages(MSG_SAVE_PLAYBACK_STATE)
            playbackHandler.obtainMessage(MSG_SAVE_PLAYBACK_STATE).sendToTarget()
        }
    }

    // Records the setting; while continuous playback is 1, a pending mode of 2 is queued for the
    // next updateContinuousPlayback call made with restore set.
    fun onConfigurationChanged(enabled: Boolean) {
        configEnabled = enabled
        if (continuousPlaybackMode == 1) {
            pendingPlaybackMode = 2
        }
    }

    // The list is built once and reused until something sets cachedList to null. Callers receive
    // the same instance that is kept here.
    override fun getUpcomingItems(): List<PlayerQueueItem?> {
        val items: ArrayList<PlayerQueueItem?>?
        synchronized(this) {
            if (cachedList == null) {
                cachedList = getItemsFromIndex(Range(currentIndex, Int.MAX_VALUE), queueOrder, providers, itemCache, cacheSize)
            }
            items = cachedList
        }
        return items!!
    }

    override fun getIndexOfItemId(id: Long): Int {
        synchronized(this) {
            return queueOrder.indexOf(id)
        }
    }

    // Combines the range check with the playability rules in isPlayable.
    override fun isPlayableAtIndex(index: Int): Boolean {
        synchronized(this) {
            return index >= 0 && index < queueOrder.size && isPlayable(getItemAtIndex(index))
        }
    }

    // A pending provider is simply removed. If it was the last restored provider, the restore ends
    // with no current item, repeat 0 and continuous mode 1, and restoreLock opens.
    fun providerError(provider: PlaybackQueueItemProvider, error: IOException) {
        String.format("onProviderError() id: %d %s", provider.position, provider)
        synchronized(this) {
            pendingProviders.remove(provider.position)
            if (loadingProviders.contains(provider)) {
                loadingProviders.remove(provider)
                loadingProviders.size
                if (loadingProviders.isEmpty()) {
                    currentIndex = -1
                    repeatMode = 0
                    continuousPlaybackMode = 1
                    cachedList = null
                    listenerHandler.obtainMessage(MSG_DISPATCH_PREPARE_FOR_CHANGE, 1, 0).sendToTarget()
                    restoreLock.open()
                }
            }
        }
        // The provider is stopped and the error reported after the lock is released; listeners get
        // the exception from the pair's second element.
        provider.stop(true)
        listenerHandler.obtainMessage(MSG_DISPATCH_ERROR, Pair.create(provider, error)).sendToTarget()
    }

    // Packs the provider id into arg1 and the item index into arg2; the MSG_UPDATE_PROVIDER_ITEMS
    // handler reads only arg1.
    override fun updateCurrentProviderItems(list: ArrayList<*>) {
        synchronized(this) {
            val key = queueOrder.get(currentIndex)
            playbackHandler.obtainMessage(MSG_UPDATE_PROVIDER_ITEMS, (key shr 32).toInt(), (key and 0xffffffffL).toInt(), list)
                    .sendToTarget()
        }
    }

    // Reads the layout written by stateToBundle: the order keys, the provider objects, the current
    // provider id, the id counter, and the original order keys.
    @Throws(IOException::class, ClassNotFoundException::class)
    fun restoreFromBundle(bundleReader: ObjectInputStream) {
        val orderSize = bundleReader.readInt()
        val tempOrder = IndexTable(orderSize)
        for (index in 0 until orderSize) {
            val id = bundleReader.readLong()
            tempOrder.setItemsLimit(tempOrder.size + 1)
            tempOrder.queueItems[tempOrder.size++] = id
        }

        val providerCount = bundleReader.readInt()
        val restoredProviders = SparseArray<PlaybackQueueItemProvider>(providerCount)
        for (index in 0 until providerCount) {
            val provider = bundleReader.readObject() as PlaybackQueueItemProvider
            restoredProviders.put(provider.position, provider)
        }

        // The first int is the current provider's position, or -1 if none was saved; the second
        // int is the id counter.
        val currentProviderId = bundleReader.readInt()
        val providerId = bundleReader.readInt()
        val originalOrderSize = bundleReader.readInt()
        val restoredOriginalOrder = IndexTable(originalOrderSize)
        for (index in 0 until originalOrderSize) {
            val id = bundleReader.readLong()
            restoredOriginalOrder.setItemsLimit(restoredOriginalOrder.size + 1)
            restoredOriginalOrder.queueItems[restoredOriginalOrder.size++] = id
        }

        // Keys whose provider was not restored are removed from both orders before they are
        // installed.
        _restoreFromBundle(orderSize, tempOrder, restoredProviders)
        _restoreFromBundle(originalOrderSize, restoredOriginalOrder, restoredProviders)

        synchronized(this) {
            queueOrder = tempOrder
            originalOrder = restoredOriginalOrder
            providers = restoredProviders
            currentProvider = restoredProviders.get(currentProviderId)
            providerIdCounter.set(providerId)
            val list = cachedList
            // An empty upcoming list is dropped so the next getUpcomingItems call rebuilds it
            // against the restored order.
            if (list != null) {
                if (list.size == 0) {
                    cachedList = null
                }
            }
        }
    }

    // Writes the layout that restoreFromBundle reads, under the lock so the order and provider set
    // match.
    @Throws(IOException::class)
    fun stateToBundle(bundleWriter: ObjectOutputStream) {
        synchronized(this) {
            val queueItemCount = queueOrder.size
            bundleWriter.writeInt(queueItemCount)
            for (index in 0 until queueItemCount) {
                bundleWriter.writeLong(queueOrder.get(index))
            }

            val providerCount = providers.size()
            bundleWriter.writeInt(providerCount)
            for (index in 0 until providerCount) {
                bundleWriter.writeObject(providers.valueAt(index))
            }

            // -1 is written when there is no current provider, so get returns null on restore.
            bundleWriter.writeInt(currentProvider?.position ?: -1)
            bundleWriter.writeInt(providerIdCounter.get())

            val originalOrderSize = originalOrder.size
            bundleWriter.writeInt(originalOrderSize)
            for (index in 0 until originalOrderSize) {
                bundleWriter.writeLong(originalOrder.get(index))
            }
        }
    }

    // Inserts a started provider's items into the queue according to the mode in position. It
    // stops the provider and returns if the mode is not accepted, the provider is empty, the add
    // is rejected, or the first item's asset is unavailable. Otherwise it updates the current
    // index, played range, original order and modes, then notifies listeners and schedules saves.
    fun addProviderItems(provider: PlaybackQueueItemProvider, position: Int) {
        provider.itemCount
        synchronized(this) {
            // canAddWithMode is checked against the raw mode, before an empty queue turns it into
            // mode 1.
            if (!canAddWithMode(position)) {
                provider.stop(true)
                return
            }

            // A provider with no items is stopped without changing the queue.
            var queueItemCount = provider.itemCount
            if (queueItemCount == 0) {
                provider.stop(true)
                return
            }

            // If the queue is empty, the items are added as mode 1
            val myPosition = if (queueOrder.size == 0) 1 else position

            // Counts the non-autoplay providers already in the map.
            val providersWithLoadedItemCount = AtomicInteger()
            forEachProvider(providers) {
                providersWithLoadedItemCount.addAndGet(if (it.playbackType == PLAYBACK_TYPE_AUTOPLAY) 0 else 1)
            }
            // A new-queue add is refused while more than one non-autoplay provider is queued,
            // there is an item after the current one, and the provider has finished loading. The
            // provider is stopped without release and listeners receive a BenignPlaybackException.
            if (myPosition == 1 &&
                    providersWithLoadedItemCount.get() > 1 &&
                    currentIndex < queueOrder.size - 1 &&
                    !provider.isLoading) {
                providers.size()
                provider.stop(false)
                listenerHandler.obtainMessage(MSG_DISPATCH_RESTORE_ERROR, BenignPlaybackException(provider)).sendToTarget()
                return
            }

            // For an unshuffled start with no start index, the first item whose asset is available
            // becomes the start.
            if (provider.shuffleMode != 1) {
                val addsNow = myPosition == 1 || myPosition == 5
                val noStartIndex = provider.startIndex == -1
                if (addsNow && noStartIndex) {
                    // Start from the first available item when no start index is set
                    val count = provider.itemCount
                    for (index in 0 until count) {
                        if (checkAssetAvailability(provider, index)) {
                            provider.startIndex = index
                            break
                        }
                    }
                }
            }

            // 1 or more items should be added. Determine the index and direction
            // to append before setting the position for the container.
            var startIndex = provider.startIndex
            val indexSequencer: IndexSequence
            // When the provider is shuffled, its items come from a backward sequence seeded with
            // its start index, and startIndex becomes 0 so the current item is then searched from
            // the first inserted position.
            if (shouldShuffle(provider, myPosition)) {
                indexSequencer = BackwardIndexSequence(startIndex, queueItemCount)
                startIndex = 0
            } else {
                indexSequencer = ForwardIndexSequence(0, queueItemCount)
            }

            var index = indexSequencer.next()

            // Verify the asset is available
            if (myPosition == 1 || myPosition == 5) {
                // The asset checked is the provider's start index, or the first index from the
                // sequence when none is set; a failure stops the provider and reports
                // NetworkUnavailableException with the item's source, URL and id.
                val assetIndex = if (provider.startIndex == -1) index else provider.startIndex
                if (!checkAssetAvailability(provider, assetIndex)) {
                    // The asset may not be available in the cloud
                    val item = provider.getItemAtIndex(assetIndex)
                    val metricsBundle: Bundle?
                    if (item != null) {
                        val url = item.assetUrl
                        val source = item.source
                        metricsBundle = Bundle()
                        metricsBundle.putString("source", source)
                        metricsBundle.putString("url", url ?: "")
                        metricsBundle.putString("id", item.playbackStoreId)
                    } else {
                        metricsBundle = null
                    }
                    provider.stop(true)
                    listenerHandler.obtainMessage(MSG_DISPATCH_ERROR,
                            Pair.create(provider, NetworkUnavailableException(metricsBundle)))
                            .sendToTarget()
                    return
                }
            }

            // These modes replace the queue: handlePlayOrderChange stops and drops every existing
            // provider and empties the order before the new keys go in.
            if (myPosition == 1 || myPosition == 5 || myPosition == 7) {
                handlePlayOrderChange(queueItemCount, myPosition, provider.position)
            }

            val start = myPosition == 1 || myPosition == 5 || myPosition == 6
            if (start || myPosition == 7) {
                // Explicit acts set the current provider to this
                currentProvider = provider
            }

            // Modes 3, 4 and 6 place the items relative to the current item, and mode 10 places
            // them after the played range's end, or after the current item when that range is
            // empty.
            val targetPosition = when (myPosition) {
                // Before the autoplay tail. With 8 keys where index 4 is the last non-autoplay
                // key, lastIndex becomes 5. Index 0 is never checked, so the end of the queue is
                // used if no later non-autoplay key exists.
                2 -> {
                    var lastIndex = queueOrder.size
                    for (x in queueOrder.size - 1 downTo 1) {
                        val key = queueOrder.get(x)
                        if (providers.get((key shr 32).toInt())!!.playbackType != PLAYBACK_TYPE_AUTOPLAY) {
                            lastIndex = x + 1
                            break
                        }
                    }
                    lastIndex
                }

                3 -> currentIndex + 1

                4 -> currentIndex

                6 -> currentIndex

                10 -> {
                    if (playOrderState.isEmpty()) {
                        currentIndex
                    } else {
                        playOrderState.end
                    } + 1
                }

                else -> queueOrder.size
            }

            // Clamped into the range 0 to the queue size, so an insert position of -1 from an
            // empty current index becomes 0.
            val insertIndex = Math.max(Math.min(targetPosition, queueOrder.size), 0)
            val providerId = provider.position
            providers.put(providerId, provider)

            val order = queueOrder
            // Room for all new keys is reserved at once before the inserts.
            order.setItemsLimit(order.size + queueItemCount)

            var queueSubIndex = insertIndex
            while (index != -1) {
                queueOrder.add(queueSubIndex, (providerId.toLong() shl 32) or (index.toLong() and 0xffffffffL))
                index = indexSequencer.next()
                queueSubIndex++
            }

            // Items inserted at or before the current item shift it, and the played range moves
            // with the items it covers.
            val insertedCount = queueSubIndex - insertIndex
            if (!start && insertIndex <= currentIndex) {
                currentIndex += insertedCount
                val state = playOrderState
                if (!state.isEmpty() && insertIndex <= state.end) {
                    playOrderState = QueueOrderState(if (insertIndex <= state.start) state.start + insertedCount else state.start, state.end + insertedCount)
                }
            }

            // Uses the raw mode. The start index becomes an absolute queue index, so a start of 2
            // inserted at 5 becomes 7, and the count becomes the whole queue for the playable
            // search that follows.
            if (position == 6) {
                startIndex = if (startIndex == -1) insertIndex else startIndex + insertIndex
                queueItemCount = queueOrder.size
            }

            // For new-queue modes and mode 7, the current item is the first playable one from
            // startIndex, wrapping within the given count. The provider's preferred shuffle mode,
            // if set, becomes the queue's mode, and the new provider's title is used.
            if (start || myPosition == 7) {
                currentIndex = findPlayableIndex(startIndex, queueItemCount)
                if (provider.preferredShuffleMode != -1) {
                    shuffleMode = provider.preferredShuffleMode
                }

                playOrderState.clear()
                providerTitle = provider.queueTitle
            }

            // While shuffling, the provider's items are also recorded in natural order, from index
            // 0 up to count - 1, in originalOrder at the same clamped insert position, so turning
            // shuffle off can restore them.
            if (shouldShuffle(provider, myPosition)) {
                val original = originalOrder
                original.setItemsLimit(original.size + queueItemCount)
                var nextItem: Int
                var remaining: Int
                var item: Int
                if (queueItemCount <= 0) {
                    remaining = queueItemCount
                    nextItem = 0
                    item = -1
                } else {
                    remaining = queueItemCount - 1
                    nextItem = 1
                    item = 0
                }
                // With 3 items the loop adds keys for items 0, 1 and 2, then sets item to -1.
                var originalOrderIndex = Math.max(Math.min(insertIndex, originalOrder.size), 0)
                while (item != -1) {
                    originalOrder.add(originalOrderIndex, (item.toLong() and 0xffffffffL) or (providerId.toLong() shl 32))
                    // Determine next index
                    if (remaining <= 0) {
                        item = -1
                    } else {
                        remaining--
                        item = nextItem
                        nextItem++
                    }
                    originalOrderIndex++
                }
            }

            // Modes 10 and 3 insert directly after the current item or the played range, and the
            // played range is widened to cover them.
            val insertsAfterCurrent = myPosition == 10 || myPosition == 3
            if (insertsAfterCurrent) {
                playOrderState.insert(insertIndex, queueItemCount)
                // Items added after the current one are played in order, so shuffle is turned off
                if (shuffleMode == 1) {
                    shuffleMode = 0
                    currentProvider!!.setShuffleMode(0)
                    val container = PlaybackModeContainer()
                    container.setShuffleMode(shuffleMode)
                    container.setRepeatMode(null)
                    container.setContinuousPlaybackMode(null)
                    listenerHandler.obtainMessage(MSG_DISPATCH_PLAYBACK_MODES_CHANGED, container).sendToTarget()
                    originalOrder = IndexTable()
                    savedRange = Pair(-1, -1)
                }
            }

            // Only inserts within cacheSize of the current item can change the upcoming list.
            // Example: current 10, insert at 150 keeps it.
            if (insertIndex - currentIndex <= cacheSize) {
                cachedList = null
            }

            val firstItem = provider.getItemAtIndex(0)
            val firstItemType = firstItem?.type ?: 0

            val updateState = provider.updateProtocol

            // The items-added event always carries the raw mode; the queue-changed events below
            // carry myPosition along with the offset and count.
            val addedParams = ItemsAddedParams()
            addedParams.mode = position
            addedParams.type = provider.playbackType
            addedParams.itemType = firstItemType
            addedParams.updateProtocol = updateState
            listenerHandler.obtainMessage(MSG_DISPATCH_ITEMS_ADDED, PlaybackQueueItemsAdded(addedParams)).sendToTarget()

            // A plain add sends a queue-changed event only when the provider's update protocol is
            // not 0; mode 7 sends one only for protocol 2.
            if (!start && myPosition != 7) {
                if ((flags and 4) != 0) {
                    listenerHandler.obtainMessage(MSG_DISPATCH_APPLY_UPDATE).sendToTarget()
                }

                if (updateState != 0) {
                    val changeParams = ItemsAddedParams()
                    changeParams.mode = myPosition
                    changeParams.type = provider.playbackType
                    changeParams.itemType = firstItemType
                    changeParams.offset = insertIndex
                    changeParams.itemCount = queueItemCount
                    listenerHandler.obtainMessage(MSG_DISPATCH_QUEUE_CHANGED, PlaybackQueueItemsAdded(changeParams)).sendToTarget()
                }
            } else {
                // For mode 7 and the new-queue modes, the modes are published and continuous
                // playback is re-evaluated, except for mode 6 when non-autoplay providers were
                // already queued.
                if (myPosition == 7) {
                    if ((flags and 4) != 0) {
                        listenerHandler.obtainMessage(MSG_DISPATCH_APPLY_UPDATE).sendToTarget()
                    }
                    if (updateState == 2) {
                        val changeParams = ItemsAddedParams()
                        changeParams.mode = myPosition
                        changeParams.type = provider.playbackType
                        changeParams.itemType = firstItemType
                        changeParams.offset = insertIndex
                        changeParams.itemCount = queueItemCount
                        listenerHandler.obtainMessage(MSG_DISPATCH_QUEUE_CHANGED, PlaybackQueueItemsAdded(changeParams)).sendToTarget()
                    }
                } else if (updateState == 2) {
                    listenerHandler.obtainMessage(MSG_DISPATCH_PREPARE_FOR_CHANGE, myPosition, 0).sendToTarget()
                }

                val currentShuffle = getShuffleMode()
                val currentRepeat = getRepeatMode()
                val playbackMode = continuousPlaybackMode
                val container = PlaybackModeContainer()
                container.setShuffleMode(currentShuffle)
                container.setRepeatMode(currentRepeat)
                container.setContinuousPlaybackMode(playbackMode)
                listenerHandler.obtainMessage(MSG_DISPATCH_PLAYBACK_MODES_CHANGED, container).sendToTarget()

                if (position != 6 || providersWithLoadedItemCount.get() <= 0) {
                    updateContinuousPlayback(true, true)
                }
            }

            // No playable item was found, which is reported to listeners as an empty queue.
            if (currentIndex == -1) {
                listenerHandler.obtainMessage(MSG_DISPATCH_RESTORE_ERROR, QueueEmptyEvent()).sendToTarget()
            }

            playbackHandler.removeMessages(MSG_SAVE_QUEUE)
            playbackHandler.obtainMessage(MSG_SAVE_QUEUE).sendToTarget()
            if (start || myPosition == 7 || insertsAfterCurrent) {
                playbackHandler.removeMessages(MSG_SAVE_PLAYBACK_STATE)
                playbackHandler.obtainMessage(MSG_SAVE_PLAYBACK_STATE).sendToTarget()
            }
        }

        providers.size()
        itemCache.size()
    }

    // Moves one key next to another. Moves involving the current item, and moves when editing is
    // disabled, are ignored. With mode 2 and a forward move, the item lands just before the
    // target; otherwise it lands at the target's old index.
    fun handleMoveItem(mode: Int, itemId: Long, targetItemId: Long) {
        if (itemId == targetItemId) {
            return
        }
        synchronized(this) {
            if (!canEdit()) {
                return
            }

            val fromIndex = queueOrder.indexOf(itemId)
            if (fromIndex >= 0 && fromIndex != currentIndex) {
                var toIndex = queueOrder.indexOf(targetItemId)
                if (toIndex >= 0 && toIndex != currentIndex) {
                    // Example: [a, b, c, d, e] moving b onto d gives [a, c, b, d, e] with mode 2
                    // and [a, c, d, b, e] otherwise.
                    val key = queueOrder.removeAt(fromIndex)
                    if (fromIndex < toIndex && mode == 2) {
                        toIndex--
                    }
                    queueOrder.add(toIndex, key)
                    // The current index follows the current item across the removal and insertion.
                    if (fromIndex < currentIndex) {
                        currentIndex--
                    }
                    if (toIndex <= currentIndex) {
                        currentIndex++
                    }

                    // Example: current 3, moving index 1 to 0: the removal makes current 2 and the
                    // insert at 0 brings it back to 3.
                    val index = currentIndex
                    if (fromIndex > index || toIndex > index) {
                        cachedList = null
                    }

                    // The moved item joins or leaves the played range only when it crosses the
                    // range's edge, and its cached wrapper is evicted so the played flag is
                    // rebuilt.
                    var playOrderChanged = false
                    if (!playOrderState.isEmpty()) {
                        val state = playOrderState
                        val fromPlayed = state.contains(fromIndex)
                        val toPlayed = state.contains(toIndex)
                        if (fromPlayed && !toPlayed) {
                            state.remove(fromIndex)
                            playOrderChanged = true
                        } else if (!fromPlayed && toPlayed) {
                            state.insert(toIndex, 1)
                            playOrderChanged = true
                        }
                    }

                    if (playOrderChanged) {
                        itemCache.remove(itemId)
                    }

                    providers.get((itemId shr 32).toInt())!!.onItemMoved()

                    if ((flags and 1) != 0) {
                        listenerHandler.obtainMessage(MSG_DISPATCH_APPLY_UPDATE).sendToTarget()
                    }

                    listenerHandler.obtainMessage(MSG_DISPATCH_QUEUE_CHANGED, PlaybackQueueItemMoved()).sendToTarget()

                    playbackHandler.removeMessages(MSG_SAVE_QUEUE)
                    playbackHandler.obtainMessage(MSG_SAVE_QUEUE).sendToTarget()

                    if (playOrderChanged) {
                        playbackHandler.removeMessages(MSG_SAVE_PLAYBACK_STATE)
                        playbackHandler.obtainMessage(MSG_SAVE_PLAYBACK_STATE).sendToTarget()
                    }
                }
            }
        }
    }

    // Appends keys while a provider is still loading. The expected queue size is the sum over
    // providers of item count minus play count; if the queue is already that large, nothing
    // happens.
    fun syncProvider(provider: PlaybackQueueItemProvider) {
        synchronized(this) {
            var expectedCount = 0
            for (index in 0 until providers.size()) {
                val queuedProvider = providers.valueAt(index)
                val playCount = if (queuedProvider is AbstractPlaybackQueueItemProvider) queuedProvider.playCount else 0
                expectedCount += queuedProvider.itemCount - playCount
            }

            val order = queueOrder
            val previousSize = order.size
            val difference = expectedCount - previousSize
            if (difference <= 0) {
                return
            }
            order.setItemsLimit(expectedCount)

            // The new keys are the provider's last difference items. Example: 20 items with 5
            // missing appends items 15 to 19. If that would start below 0, it continues from the
            // item after the last key in the queue instead.
            var itemIndex = provider.itemCount - difference
            provider.itemCount
            if (itemIndex < 0) {
                val current = queueOrder
                itemIndex = (current.get(current.size - 1) and 0xffffffffL).toInt() + 1
            }

            val providerId = provider.position
            var insertionIndex = queueOrder.size
            var nextItem: Int
            var remaining: Int
            if (difference <= 0) {
                nextItem = itemIndex
                remaining = difference
                itemIndex = -1
            } else {
                remaining = difference - 1
                nextItem = itemIndex + 1
            }

            while (itemIndex != -1) {
                queueOrder.add(insertionIndex, (providerId.toLong() shl 32) or (itemIndex.toLong() and 0xffffffffL))
                if (remaining <= 0) {
                    itemIndex = -1
                } else {
                    remaining--
                    itemIndex = nextItem++
                }
                insertionIndex++
            }

            // With update protocol 2, listeners get an items-added event whose offset is the old
            // size minus one; otherwise they get a generic update.
            val update: PlaybackQueueUpdate
            if (provider.updateProtocol == 2) {
                val params = ItemsAddedParams()
                params.mode = 2
                params.type = 3
                params.itemType = 1
                params.offset = previousSize - 1
                params.itemCount = difference
                update = PlaybackQueueItemsAdded(params)
            } else {
                update = PlaybackQueueUpdate()
            }
            dispatchQueueUpdate(update)
        }
    }

    // Removes keys for items the provider no longer has, keeping the current index and played
    // range in step. Listeners are told only when the decoded mode is 3.
    fun providerSyncFinish(pair: Pair<*, *>, mode: Int) {
        synchronized(this) {
            val played = pair.first as PlaybackQueueItemProvider
            // A non-null second element is rejected with ClassCastException;
            // onProviderItemsChanged always posts null there.
            if (pair.second != null) {
                throw ClassCastException()
            }

            // count is the expected size minus the current size and may be negative; it is only
            // used as the item count of the event.
            var queueItemCount = 0
            for (index in 0 until providers.size()) {
                val queuedProvider = providers.valueAt(index)
                val playCount = if (queuedProvider is AbstractPlaybackQueueItemProvider) queuedProvider.playCount else 0
                queueItemCount += queuedProvider.itemCount - playCount
            }

            val previousSize = queueOrder.size
            val count = queueItemCount - previousSize

            itemCache.size()
            itemCache.evictAll()

            val notifyListeners = mode == 3

            queueOrder.setItemsLimit(queueItemCount)

            // Walks backwards so removing a key does not shift the indexes still to be visited; a
            // key is removed when its item index is at or past the provider's current item count.
            for (index in queueOrder.size - 1 downTo 0) {
                val key = queueOrder.get(index)
                if ((key shr 32).toInt() == played.position && (key and 0xffffffffL).toInt() >= played.itemCount) {
                    queueOrder.removeAt(index)
                    playOrderState.remove(index)
                    if (index < currentIndex) {
                        currentIndex--
                    }
                }
            }
            cachedList = null

            if (notifyListeners) {
                val update: PlaybackQueueUpdate
                if (played.updateProtocol == 2) {
                    val params = ItemsAddedParams()
                    params.mode = 8
                    params.type = 3
                    params.itemType = 1
                    params.offset = previousSize - 1
                    params.itemCount = count
                    update = PlaybackQueueItemsAdded(params)
                } else {
                    update = PlaybackQueueUpdate()
                }
                dispatchQueueUpdate(update)
            }
        }
    }

    // Must be called with the lock held. The upcoming list is cleared when the items after the
    // current one fit within cacheSize. Example: 120 keys with current 30 leave 90, so it is
    // cleared.
    fun dispatchQueueUpdate(update: PlaybackQueueUpdate) {
        if (queueOrder.size - currentIndex <= cacheSize) {
            cachedList = null
        }

        if ((flags and 0x20) != 0) {
            listenerHandler.obtainMessage(MSG_DISPATCH_APPLY_UPDATE).sendToTarget()
        }

        listenerHandler.obtainMessage(MSG_DISPATCH_QUEUE_CHANGED, update).sendToTarget()

        playbackHandler.removeMessages(MSG_SAVE_QUEUE)
        playbackHandler.obtainMessage(MSG_SAVE_QUEUE).sendToTarget()
    }

    // Turns continuous playback on or off (enabled) or re-applies it after an add (restore).
    // Turning it off removes autoplay items. Turning it on or restoring re-checks canAutoplay and
    // may send a state request to listeners. Modes are published only when a change was made and a
    // notification is due.
    fun updateContinuousPlayback(enabled: Boolean, restore: Boolean) {
        synchronized(this) {
            val mode = continuousPlaybackMode
            var notify = true
            // Enabling applies from modes 1 and 3, and disabling only from mode 2. Any other pair
            // leaves the mode as it is on the non-restore path.
            val enabling = (mode == 1 || mode == 3) && enabled
            val disabling = mode == 2 && !enabled
            var changed = enabling || disabling

            // A direct request writes the mode at once and discards any pending mode from the
            // configuration callback.
            if (!restore) {
                if (changed) {
                    continuousPlaybackMode = if (enabled) 2 else 1
                }
                if (pendingPlaybackMode != 0) {
                    pendingPlaybackMode = 0
                }
            }

            // A restore applies the mode queued by onConfigurationChanged, if any.
            if (restore) {
                val pending = pendingPlaybackMode
                if (pending != 0) {
                    continuousPlaybackMode = pending
                    pendingPlaybackMode = 0
                }
            }

            // Disabling removes autoplay content. If the current provider is itself autoplay, all
            // of its keys except the current one are removed and the current index is set again by
            // key. Otherwise each autoplay provider is removed.
            if (!enabling && !restore) {
                if (disabling) {
                    Objects.toString(pendingCheck ?: "null")
                    pendingCheck?.enabled = true
                    listenerHandler.removeMessages(MSG_DISPATCH_STATE_CHANGED)

                    if (currentProvider!!.playbackType == PLAYBACK_TYPE_AUTOPLAY) {
                        val items = ArrayList<Long>()
                        val currentKey = getItemIdAtIndex(getCurrentIndex())

                        var index = 0
                        while (index < queueOrder.size) {
                            val key = queueOrder.get(index)
                            if (currentProvider!!.position == (key shr 32).toInt() && key != currentKey) {
                                items.add(key)
                            }
                            index++
                        }

                        for (i in 0 until items.size) {
                            removeItem(items[i])
                        }
                        setCurrentIndex(queueOrder.indexOf(currentKey))
                    } else {
                        // Iterates over a cloned map, so removeProvider can take entries out of
                        // providers during the loop.
                        forEachProvider(providers) { provider ->
                            Objects.toString(provider)
                            if (provider.playbackType == PLAYBACK_TYPE_AUTOPLAY) {
                                removeProvider(provider)
                            }
                        }
                    }
                }
            } else {
                // Enabling or restoring: mode 1 means autoplay is unavailable. Any other mode
                // becomes 2 or 3 depending on canAutoplay.
                val request = PlaybackQueueState()
                Objects.toString(pendingCheck)
                listenerHandler.removeMessages(MSG_DISPATCH_STATE_CHANGED)

                val autoplayAvailable: Boolean
                if (continuousPlaybackMode == 1) {
                    autoplayAvailable = false
                } else {
                    autoplayAvailable = canAutoplay()
                    continuousPlaybackMode = if (autoplayAvailable) 2 else 3
                }

                val current = currentProvider
                val autoplayActive = current != null && current.playbackType == PLAYBACK_TYPE_AUTOPLAY

                // A state request is sent only when autoplay is possible but the current provider
                // is not already autoplay; an active autoplay provider is instead given its own
                // current index again.
                val dispatched: Boolean
                if (autoplayAvailable && !autoplayActive) {
                    listenerHandler.obtainMessage(MSG_DISPATCH_STATE_CHANGED, request).sendToTarget()
                    dispatched = true
                } else {
                    if (autoplayActive) {
                        val autoplayProvider = currentProvider!!
                        autoplayProvider.setCurrentIndex(autoplayProvider.getCurrentIndex())
                    }
                    dispatched = false
                }

                // Reduces to disabling, or enabling with a dispatched request; restoring alone
                // never counts as a change.
                var modeChanged = true
                if (!disabling && (!enabling || !dispatched)) {
                    modeChanged = false
                }

                // A dispatched request becomes the tracked pendingCheck; otherwise the tracked one
                // is marked not enabled.
                if (dispatched) {
                    pendingCheck = request
                } else {
                    pendingCheck?.enabled = false
                }

                changed = modeChanged
                notify = dispatched
            }

            if (changed) {
                if (notify) {
                    if ((flags and 0x10) != 0) {
                        listenerHandler.obtainMessage(MSG_DISPATCH_APPLY_UPDATE).sendToTarget()
                    }
                    playbackHandler.removeMessages(MSG_SAVE_PLAYBACK_STATE)
                    playbackHandler.obtainMessage(MSG_SAVE_PLAYBACK_STATE).sendToTarget()

                    val container = PlaybackModeContainer()
                    container.setShuffleMode(null)
                    container.setRepeatMode(null)
                    container.setContinuousPlaybackMode(continuousPlaybackMode)
                    listenerHandler.obtainMessage(MSG_DISPATCH_PLAYBACK_MODES_CHANGED, container).sendToTarget()
                }
            }
        }
    }

    // Clears the whole queue before a replacing add: stops and drops every provider, empties the
    // cache and order, and resets the current index, current provider and played range.
    fun handlePlayOrderChange(range: Int, mode: Int, providerId: Int) {
        // Clears every queued message on all three handlers, including saves and listener events
        // not yet delivered.
        playbackHandler.removeCallbacksAndMessages(null)
        contextHandler.removeCallbacksAndMessages(null)
        listenerHandler.removeCallbacksAndMessages(null)

        // Mode 7 records what replaces the current key. If an earlier remap already points at the
        // current key, that entry is redirected, so A to B followed by B to P becomes A to P;
        // otherwise the current key maps to the new provider's item 0. Other modes forget all
        // remaps.
        if (mode == 7) {
            val currentKey = queueOrder.get(currentIndex)
            val providerKey = providerId.toLong() shl 32
            val size = remappedItems.size()
            var found = -1
            for (index in 0 until size) {
                if (remappedItems.valueAt(index) == currentKey) {
                    found = index
                    break
                }
            }
            if (found != -1) {
                remappedItems.setValueAt(found, providerKey)
            } else {
                remappedItems.put(currentKey, providerKey)
            }
        } else {
            remappedItems.clear()
        }

        val size = providers.size()
        for (index in 0 until size) {
            providers.valueAt(index).stop(true)
        }
        providers.clear()
        itemCache.evictAll()

        // The existing table is reused when its size is within 100 of the new range; otherwise a
        // new table sized to range is allocated.
        if (Math.abs(queueOrder.size - range) <= 100) {
            val order = queueOrder
            order.size = 0
            order.setItemsLimit(range)
        } else {
            queueOrder = IndexTable(range)
        }

        cachedList = null
        currentProvider = null
        currentIndex = -1
        playOrderState.clear()
    }

    // Define requirements for a play-able item before it can be played
    fun isPlayable(item: PlayerQueueItem?): Boolean {
        // A null item is never playable.
        if (item == null) {
            return false
        }

        val baseItem: PlayerMediaItem = item.item
        val isPlayable = baseItem.isPlayableContent && context.isItemAllowed(baseItem)

        // Items excluded from repeat are skipped whenever the stored repeat mode is not 0. This
        // reads the field directly, so it applies even while a loading provider makes
        // getRepeatMode report 0.
        if (item.item.isExcludedFromRepeat() && repeatMode != 0) {
            return false
        }

        return isPlayable
    }

    // Returns the first key, walking from index in one direction, whose provider differs from the
    // provider at index, or -1 if none exists. Example: providers [1, 1, 2] from 0 forward give
    // the key at 2.
    fun findAdjacentProviderKey(index: Int, selectNext: Boolean): Long {
        var position = index
        val providerId = (queueOrder.get(position) shr 32).toInt()

        while (position >= 0 && position < queueOrder.size) {
            val key = queueOrder.get(position)
            if (providerId != (key shr 32).toInt()) {
                return key
            }

            if (selectNext) {
                position++
            } else {
                position--
            }
        }

        return -1L
    }

    // Searches up to count positions from position for a playable index, wrapping from count - 1
    // to 0. count can be smaller than the queue when addProviderItems passes the new item count.
    fun findPlayableIndex(position: Int, count: Int): Int {
        val lastIndex = count - 1
        // Example: count 5 from 3 checks 3, 4, 0, 1, 2. With count 0 the index becomes -1, which
        // is never playable, and -1 is returned.
        var index = Math.min(Math.max(0, position), lastIndex)
        var checked = 0
        while (!isPlayableAtIndex(index)) {
            if (checked >= count) {
                return -1
            }
            index = if (index == lastIndex) 0 else index + 1
            checked++
        }
        return index
    }

    override fun setItemsMaxCount(maxCount: Int) {
        // Not implemented
    }

    // Message codes shared by all three handlers; removeMessages matches by code, so each value
    // must be unique.
    companion object {
        private const val MSG_ADD_PROVIDER_ITEMS = 1
        private const val MSG_REMOVE_ITEM = 2
        private const val MSG_MOVE_ITEM = 3
        private const val MSG_SET_REPEAT_MODE = 4
        private const val MSG_SET_SHUFFLE_MODE = 5
        private const val MSG_SELECT_ITEM = 6
        private const val MSG_PROVIDER_SYNC_FINISHED = 7
        private const val MSG_RESET_CURRENT_INDEX = 8
        private const val MSG_RESTORE_STATE = 9
        private const val MSG_SAVE_PLAYBACK_STATE = 10
        private const val MSG_SAVE_QUEUE = 11
        private const val MSG_UPDATE_PROVIDER_ITEMS = 12
        private const val MSG_DISPATCH_PREPARE_FOR_CHANGE = 13
        private const val MSG_DISPATCH_QUEUE_CHANGED = 14
        private const val MSG_DISPATCH_ITEMS_ADDED = 15
        private const val MSG_DISPATCH_ITEM_MOVED = 16
        private const val MSG_DISPATCH_ITEM_REMOVED = 17
        private const val MSG_DISPATCH_APPLY_UPDATE = 18
        private const val MSG_DISPATCH_REPLACE_CURRENT_ITEM = 19
        private const val MSG_DISPATCH_ERROR = 20
        private const val MSG_DISPATCH_RESTORE_ERROR = 21
        private const val MSG_DISPATCH_STATE_CHANGED = 22
        private const val MSG_CLEAR_DATABASE = 23
        private const val MSG_SETUP_PROVIDER = 24
        private const val MSG_REMOVE_PROVIDER = 25
        private const val MSG_SET_CONTINUOUS_PLAYBACK = 26
        private const val MSG_DISPATCH_PLAYBACK_MODES_CHANGED = 27
        private const val MSG_AUDIO_QUALITY_CHANGED = 28
        private const val MSG_SYNC_PROVIDER = 29

        /**
         * Providers of this playback type form the autoplay tail: they are ignored by the repeat
         * and shuffle checks, kept behind queued items when shuffling, and removed when continuous
         * playback is turned off.
         */
        private const val PLAYBACK_TYPE_AUTOPLAY = 6

        // Drops keys whose provider is no longer present
        @JvmStatic
        fun _restoreFromBundle(count: Int, order: IndexTable, providers: SparseArray<PlaybackQueueItemProvider>) {
            // remaining starts at the table's size and shrinks with each removal; index moves
            // forward only past a kept key, so the key that slides into a cleared slot is checked
            // too.
            var remaining = count
            var index = 0
            while (index < remaining) {
                val key = order.get(index)
                if (providers.get((key shr 32).toInt()) == null) {
                    java.lang.Long.toHexString(key)
                    order.removeAt(index)
                    remaining--
                } else {
                    index++
                }
            }
        }

        @JvmStatic
        fun forEachProvider(array: SparseArray<PlaybackQueueItemProvider>, consumer: Consumer<PlaybackQueueItemProvider>) {
            // Works on a clone so the consumer can add to or remove from the original map, as
            // updateContinuousPlayback does through removeProvider, without upsetting the
            // iteration.
            val copy = array.clone()
            for (index in 0 until copy.size()) {
                consumer.accept(copy.get(copy.keyAt(index)))
            }
        }
    }
}
